/*
 * Produces a small poster bitmap for a server recording by feeding MediaMetadataRetriever through
 * HTTP range requests rather than a full download. The size is fetched once with a HEAD request
 * and cached, then each readAt fetches one bounded slice. Reads fail once the time budget, the
 * byte budget or close is reached, so a slow or huge recording errors out instead of stalling.
 */
package org.ixrotia.mobile;

import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

final class RecordingPoster extends MediaDataSource {
    private final String path;
    /**
     * The deadline is fixed at construction, so the 12-second budget covers the HEAD request,
     * retriever setup and every read.
     */
    private final long deadline = SystemClock.elapsedRealtime() + 12_000;
    /**
     * -1, or a refused zero, means the size is still unknown.
     */
    private long size = -1;
    private int spent;
    private boolean closed;
    RecordingPoster(String path) {
        if (!PerformancePolicy.downloadPath(path) || !path.startsWith("/recordings/")) throw new IllegalArgumentException();
        this.path = path;
    }
    @Override public long getSize() throws IOException {
        if (size > 0) return size;
        HttpURLConnection connection = Api.connection(path);
        try {
            connection.setRequestMethod("HEAD"); connection.setConnectTimeout(4_000); connection.setReadTimeout(4_000);
            if (connection.getResponseCode() != 200) throw new IOException();
            // A missing or zero length counts as failure, because readAt needs a positive total to
            // clip its ranges.
            size = connection.getHeaderFieldLong("Content-Length", -1); if (size <= 0) throw new IOException();
            return size;
        } finally { connection.disconnect(); }
    }
    @Override public int readAt(long position, byte[] buffer, int offset, int requested) throws IOException {
        // A preview may only spend a bounded time and number of bytes on the recording.
        if (closed || SystemClock.elapsedRealtime() > deadline || spent >= 4 * 1024 * 1024) throw new IOException("Preview limit");
        long total = getSize(); if (position >= total) return -1;
        // Each request is capped at 64 KiB and clipped to the file end; for total 1000, position
        // 990 and requested 100, wanted is 10 and the header asks for bytes=990-999.
        int wanted = (int) Math.min(Math.min(requested, 64 * 1024), total - position);
        HttpURLConnection connection = Api.connection(path);
        try {
            connection.setConnectTimeout(4_000); connection.setReadTimeout(4_000); connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + wanted - 1));
            // Only a 206 partial response is accepted, so a plain 200 with the whole file is
            // rejected.
            if (connection.getResponseCode() != 206) throw new IOException();
            int read = 0; try (InputStream input = connection.getInputStream()) {
                while (read < wanted) { int part = input.read(buffer, offset + read, wanted - read); if (part <= 0) break; read += part; }
            }
            spent += read; return read == 0 ? -1 : read;
        } finally { connection.disconnect(); }
    }
    @Override public void close() { closed = true; }
    static Bitmap load(String path) throws Exception {
        try (RecordingPoster source = new RecordingPoster(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(source);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) return retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 270);
                Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); if (frame == null) return null;
                // Older versions scale to 480 wide, keeping the aspect ratio, so 1920x1080 becomes
                // 480x270; the original is recycled only when a new bitmap was made.
                Bitmap scaled = Bitmap.createScaledBitmap(frame, 480, Math.max(1, Math.round(frame.getHeight() * 480f / frame.getWidth())), true); if (scaled != frame) frame.recycle(); return scaled;
            } finally { retriever.release(); }
        }
    }
}
