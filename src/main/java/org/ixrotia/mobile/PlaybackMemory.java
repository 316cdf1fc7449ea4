/*
 * Saves playback positions and recording index flags in two preference files, "playback" and
 * "indexed-recordings". Each file is keyed by the SHA-256 hex of the path, and MediaSeen uses the
 * same key function. Until configure runs, reads return 0 or false and writes do nothing. Each
 * store is capped by clearing it when it holds more than 100 entries.
 */
package org.ixrotia.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Stores playback positions and indexed flags locally under hashed keys. */
final class PlaybackMemory {
  private static Context context;

  static void configure(Context value) {
    context = value.getApplicationContext();
  }

  static String key(String path) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        path.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      // The & 0xff treats each byte as unsigned, so 32 bytes become 64 lowercase hex characters.
      for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return result.toString();
    } catch (Exception error) {
      // Every Java platform must provide SHA-256, so this only wraps the checked exception.
      throw new IllegalStateException(error);
    }
  }

  static long get(String path) {
    if (context == null) return 0;
    return context.getSharedPreferences("playback", Context.MODE_PRIVATE)
      .getLong(key(path), 0);
  }

  static void save(String path, long position, long duration) {
    if (context == null) return;
    var preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
    var editor = preferences.edit();
    // GalleryRules.resumable decides whether the position is worth keeping. If it is not, the
    // stored entry is dropped.
    if (!GalleryRules.resumable(position, duration, true)) editor.remove(key(path));
    else editor.putLong(key(path), position);
    // Android's Editor applies clear before puts, whatever the call order, so the store restarts
    // holding just this position.
    if (preferences.getAll().size() > 100) editor.clear();
    editor.apply();
  }

  static boolean indexed(String path) {
    return context != null && context.getSharedPreferences("indexed-recordings", Context.MODE_PRIVATE)
      .contains(key(path));
  }

  static void indexed(String path, boolean value) {
    if (context == null) return;
    var preferences = context.getSharedPreferences("indexed-recordings", Context.MODE_PRIVATE);
    var editor = preferences.edit();
    // Same cap as save. A true flag written in this commit survives the clear.
    if (preferences.getAll().size() > 100) editor.clear();
    String storageKey = key(path);
    if (value) editor.putLong(storageKey, System.currentTimeMillis());
    else editor.remove(storageKey);
    editor.apply();
  }

  static void clear() {
    if (context != null) {
      context.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().clear().apply();
      context.getSharedPreferences("indexed-recordings", Context.MODE_PRIVATE).edit().clear().apply();
    }
  }
}
