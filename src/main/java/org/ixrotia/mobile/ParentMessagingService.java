/*
 * Receives Firebase Cloud Messaging events. A new token is registered only when "push_enabled" is
 * true in the "mobile" preferences. An incoming message is shown only when push is enabled,
 * PushNotifications.allowed agrees and a notification payload is present, so data-only messages
 * are dropped. Tapping the notification reopens MainActivity and passes along recordingId,
 * deviceId and kidsDeviceId if they are shaped like ids.
 */
package org.ixrotia.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ParentMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    var preferences = getSharedPreferences("mobile", MODE_PRIVATE);
    if (preferences.getBoolean("push_enabled", false)) PushNotifications.register(this, token, null);
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    var preferences = getSharedPreferences("mobile", MODE_PRIVATE);
    if (!preferences.getBoolean("push_enabled", false)
        || !PushNotifications.allowed(this)) return;
    // Runs before posting. From Android 8 the builder below names the device_home_events channel,
    // and a notification needs an existing channel to appear.
    PushNotifications.channel(this);
    var data = message.getNotification();
    if (data == null) return;
    var open = new Intent(this, MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    for (String key : new String[] {"recordingId", "deviceId", "kidsDeviceId"}) {
      String value = message.getData().get(key);
      // Only strings of exactly 36 lowercase hex digits and hyphens are kept, and other values
      // never reach the intent.
      if (value != null && value.matches("[a-f0-9-]{36}")) open.putExtra(key, value);
    }
    // Using the data map's hash as the request code gives messages with different data separate
    // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when two codes collide. Android 12
    // and later require an explicit mutability flag.
    var pending = PendingIntent.getActivity(this, message.getData().hashCode(), open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, "device_home_events")
      : new Notification.Builder(this);
    notification.setSmallIcon(R.drawable.notification_icon)
      .setColor(Color.rgb(136, 101, 188)).setContentTitle("DEVICE HOME")
      .setContentText(data.getBody()).setContentIntent(pending).setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE);
    // The hash % 100 falls in -99..99, and abs plus 500 gives 500..599. A later message of the
    // same kind replaces the earlier one, and a missing kind counts as "online".
    int identifier = Math.abs(message.getData().getOrDefault("kind", "online").hashCode() % 100) + 500;
    getSystemService(NotificationManager.class).notify(identifier, notification.build());
  }
}
