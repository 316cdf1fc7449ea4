/*
 * Push plumbing shared by the hub's push switch and ParentMessagingService: the notification
 * channel, whether notifications may be shown, and handing the Firebase token to the service.
 */
package org.ixrotia.mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class PushNotifications {
    /** Gets null on success, else the text to show; runs on the main thread. */
    interface Done { void done(String error); }

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("device_home_events",
            Ui.tr(c, "أحداث الأجهزة", "Device events", "Eventos dos dispositivos"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    static boolean allowed(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = manager.getNotificationChannel("device_home_events");
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void register(Context c, String token, Done done) {
        Context app = c.getApplicationContext();
        Api.IO.execute(() -> {
            String error = null;
            try { Api.call("push-register", Api.json("token", token).put("platform", "android"), ""); }
            catch (Exception e) { error = Api.error(app, e); }
            String result = error;
            if (done != null) new Handler(Looper.getMainLooper()).post(() -> done.done(result));
        });
    }
}
