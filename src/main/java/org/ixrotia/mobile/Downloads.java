/*
 * Starts signed-in downloads of site paths through the system DownloadManager and shows a dialog
 * that tracks them. enqueue checks the path, copies the site session cookie onto the request and
 * picks a destination folder based on the platform level. It then appends the returned download
 * id, with the path, MIME type and cleaned name, to a JSON list in the "downloads" preferences.
 * show reads that same list every 1.5 seconds while its dialog is open, queries each id for status
 * and progress, and offers Open, Retry (which calls enqueue again) or Cancel on each row.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed-in background downloads through the system DownloadManager, with a status dialog. */
final class Downloads {
    /**
     * Acceptance is decided entirely by PerformancePolicy.downloadPath; when it refuses, enqueue
     * returns silently without any toast.
     */
    static boolean valid(String url) {
        return PerformancePolicy.downloadPath(url);
    }

    /**
     * url is a path appended to Api.base(), not a full address. Every failure after the path
     * check, including a missing cookie, lands in the catch and shows the failure toast instead of
     * throwing.
     */
    static void enqueue(Activity activity, String url, String mimeType, String suggestedName) {
        if (!valid(url)) return;
        try {
            String cookie = CookieManager.getInstance().getCookie(Api.ORIGIN);
            // Without a session cookie the request could not be signed in, so this throws to reach
            // the failure toast.
            if (cookie == null || cookie.isEmpty()) throw new IllegalStateException();
            // Replaces path separators, reserved characters and control characters with
            // underscores, so a name like a/b:c.pdf becomes a_b_c.pdf and cannot leave the target
            // folder.
            String name = suggestedName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            // Keeps the last 130 characters rather than the first, so an extension at the end
            // survives truncation.
            if (name.length() > 130) name = name.substring(name.length() - 130);
            // Only an empty suggested name gets here, because the replacement above never removes
            // characters.
            if (name.isEmpty()) name = "device-home-download";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Api.base() + url));
            request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("Origin", Api.ORIGIN);
            request.setTitle(name);
            request.setMimeType(mimeType);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            // From API level 29 the file goes to the shared Downloads folder with a fixed prefix;
            // older levels use the app-specific external Downloads folder. The millisecond
            // timestamp keeps repeated downloads of one name from colliding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        "device-home-" + System.currentTimeMillis() + "-" + name);
            } else {
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                        System.currentTimeMillis() + "-" + name);
            }
            // The id returned here is the only handle show later uses to query status, open the
            // file or cancel.
            long id = activity.getSystemService(DownloadManager.class).enqueue(request);
            SharedPreferences preferences = activity.getSharedPreferences("downloads", Context.MODE_PRIVATE);
            // Read-modify-write of the whole list; entries are appended, so index 0 always holds
            // the oldest job.
            JSONArray jobs = new JSONArray(preferences.getString("jobs", "[]"));
            jobs.put(new JSONObject().put("id", id).put("path", url).put("mime", mimeType).put("name", name));
            // Keep only the most recent jobs.
            while (jobs.length() > 30) jobs.remove(0);
            preferences.edit().putString("jobs", jobs.toString()).apply();
            Toast.makeText(activity, Ui.tr(activity, "بدأ التنزيل في الخلفية. تابع من التنزيلات.",
                    "Downloading in background. Check Downloads.", "Download em segundo plano. Veja Downloads."),
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            // Reached alike for a missing cookie, a DownloadManager failure or a JSON error; the
            // cause is not reported.
            Toast.makeText(activity, Ui.tr(activity, "تعذر بدء التنزيل. تحقق من تسجيل الدخول والمساحة.",
                    "Could not start download. Check sign-in and storage.", "Não foi possível baixar. Confira acesso e espaço."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog is built once; the update runnable rebuilds only the content column, so the
     * dialog stays open while its rows change.
     */
    static void show(Activity activity) {
        LinearLayout content = Ui.column(activity);
        content.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 10), Ui.dp(activity, 18), Ui.dp(activity, 10));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = Ui.dialog(activity)
                .setTitle(Ui.tr(activity, "التنزيلات", "Downloads", "Downloads"))
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Posting on the main looper keeps every view change on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Rebuilds the list while the dialog is showing.
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the refresh loop once the dialog is gone or the
                // activity is destroyed.
                if (!dialog.isShowing() || activity.isDestroyed()) return;
                // All rows are discarded and rebuilt on each pass, so no button refers to an
                // earlier pass's state.
                content.removeAllViews();
                try {
                    JSONArray jobs = new JSONArray(activity.getSharedPreferences("downloads", Context.MODE_PRIVATE)
                            .getString("jobs", "[]"));
                    if (jobs.length() == 0)
                        content.addView(Ui.text(activity, Ui.tr(activity, "لا توجد تنزيلات بعد",
                                "No downloads yet", "Nenhum download"), 15, false));
                    DownloadManager manager = activity.getSystemService(DownloadManager.class);
                    // Walks backwards so the newest job, stored last, appears first.
                    for (int i = jobs.length() - 1; i >= 0; i--) {
                        JSONObject job = jobs.getJSONObject(i);
                        long id = job.getLong("id");
                        LinearLayout row = Ui.card(content, Ui.SURFACE);
                        row.addView(Ui.text(activity, job.getString("name"), 15, true));
                        // try-with-resources closes the cursor on each pass; an id the manager no
                        // longer knows, such as one removed by Cancel, yields no row, and its card
                        // shows only the name.
                        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // Any status other than successful or failed, including pending
                                // and paused, is shown as downloading or waiting.
                                String state = status == DownloadManager.STATUS_SUCCESSFUL
                                        ? Ui.tr(activity, "اكتمل", "Completed", "Concluído")
                                        : status == DownloadManager.STATUS_FAILED
                                        ? Ui.tr(activity, "تعذر التنزيل", "Failed", "Falhou")
                                        : Ui.tr(activity, "جارٍ التنزيل / انتظار الشبكة",
                                        "Downloading / waiting for network", "Baixando / aguardando rede");
                                // Percent is integer division of bytes so far over total, capped
                                // at 100: 512 of 2048 bytes gives 25%. A total of zero or less, as
                                // when the size is still unknown, omits the percent and avoids
                                // dividing by zero.
                                row.addView(Ui.text(activity, state + (total > 0
                                        ? " · " + Math.min(100, soFar * 100 / total) + "%" : ""), 13, false));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    Ui.button(row, Ui.tr(activity, "فتح", "Open", "Abrir"), false, () -> {
                                        try {
                                            // The grant flag lets the viewing app read the content
                                            // URI; a null URI does nothing, and any exception,
                                            // such as no app for the type, falls back to a toast.
                                            Uri uri = manager.getUriForDownloadedFile(id);
                                            if (uri != null) activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                                    .setDataAndType(uri, job.optString("mime"))
                                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                        } catch (Exception ignored) {
                                            Toast.makeText(activity, Ui.tr(activity, "افتح الملف من التنزيلات",
                                                    "Open from Downloads", "Abra em Downloads"), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    Ui.button(row, Ui.tr(activity, "إعادة المحاولة", "Retry", "Tentar novamente"),
                                            false, () -> {
                                                // Dismissing first stops the refresh loop; enqueue
                                                // then adds a new job with a new id, while the
                                                // failed entry stays in the list.
                                                dialog.dismiss();
                                                enqueue(activity, job.optString("path"), job.optString("mime"),
                                                        job.optString("name"));
                                            });
                                } else {
                                    // Removing the download from the manager leaves its job entry
                                    // in preferences.
                                    Ui.button(row, Ui.tr(activity, "إلغاء التنزيل", "Cancel download",
                                            "Cancelar download"), false, () -> manager.remove(id));
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Reposts even after a swallowed exception, so one bad entry does not stop
                // refreshing; the 1500 ms delay sets the polling rate.
                handler.postDelayed(this, 1500);
            }
        };
        // Clearing all callbacks on dismiss keeps an already queued pass from running against the
        // closed dialog.
        dialog.setOnDismissListener(ended -> handler.removeCallbacksAndMessages(null));
        dialog.show();
        // The first pass is posted after show, so isShowing is true when it checks.
        handler.post(update);
    }
}
