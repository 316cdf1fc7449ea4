/*
 * Sorts a file name into image, video or audio by its extension, ignoring case, and returns
 * "document" for anything else.
 */
package org.ixrotia.mobile;

import java.util.Locale;

final class MediaKind {
  static String of(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    // Example: "Photo.JPEG" becomes "photo.jpeg", matches jpe?g and returns "image".
    if (lower.matches(".*\\.(jpe?g|png|webp|gif|bmp|heic|avif)$")) return "image";
    if (lower.matches(".*\\.(mp4|webm|mkv|mov|avi|m4v|wmv)$")) return "video";
    if (lower.matches(".*\\.(mp3|wav|m4a|aac|ogg|flac|wma)$")) return "audio";
    return "document";
  }
}
