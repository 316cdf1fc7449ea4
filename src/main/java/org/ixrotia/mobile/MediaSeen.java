/*
 * Records which media paths have been viewed, in the "media-seen" preferences. Each key is
 * PlaybackMemory.key(path) and each value is the time the path was viewed. mark bumps revision on
 * a first view, and badge makes a label that reads has() again whenever it is attached or its
 * window becomes visible. Every method does nothing or returns false until configure runs.
 */
package org.ixrotia.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

final class MediaSeen {
  /**
   * Counts paths first seen in this process and is not stored.
   */
  static long revision;

  private static Context context;

  static void configure(Context value) {
    context = value.getApplicationContext();
  }

  static boolean has(String path) {
    return context != null && context.getSharedPreferences("media-seen", Context.MODE_PRIVATE)
      .contains(PlaybackMemory.key(path));
  }

  static void mark(String path) {
    if (context == null) return;
    SharedPreferences preferences = context.getSharedPreferences(
      "media-seen", Context.MODE_PRIVATE);
    String key = PlaybackMemory.key(path);
    // Checked before the put, so marking a path that was already seen leaves revision unchanged.
    if (!preferences.contains(key)) revision++;
    SharedPreferences.Editor editor = preferences.edit().putLong(key, System.currentTimeMillis());
    // Drop the 100 oldest entries once the store is full, keeping the path marked now.
    if (preferences.getAll().size() >= 2_000) {
      ArrayList<Map.Entry<String, ?>> entries =
        new ArrayList<>(preferences.getAll().entrySet());
      // The values mark writes are epoch-millisecond longs, so the oldest views sort first.
      entries.sort(Comparator.comparingLong(entry -> ((Number) entry.getValue()).longValue()));
      // The size is counted before this mark's put. With 2,000 entries, 100 are removed and one is
      // added, leaving 1,901.
      for (int i = 0; i < Math.min(100, entries.size()); i++) if (!entries.get(i).getKey().equals(key)) editor.remove(entries.get(i).getKey());
    }
    editor.apply();
  }

  static TextView badge(Context c, String path) {
    return new TextView(c) {
      private void refresh() {
        setText(has(path)
          ? Ui.tr(c, "تمت المشاهدة", "Viewed", "Visto")
          : Ui.tr(c, "جديد · غير مشاهد", "New · unviewed", "Novo · não visto"));
        setTextColor(Ui.INK);
        setTextSize(Ui.fontScale * 13);
        setPadding(0, Ui.dp(c, 6), 0, Ui.dp(c, 6));
      }

      @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
      }

      // Rereads the state when the screen comes back, for example after the viewer closes.
      @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) refresh();
      }
    };
  }

  static void clear() {
    if (context != null) context.getSharedPreferences("media-seen", Context.MODE_PRIVATE)
      .edit().clear().apply();
  }
}
