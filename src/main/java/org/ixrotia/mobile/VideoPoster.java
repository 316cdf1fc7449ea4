/*
 * Makes still poster frames from videos, one at a time: load() queues a Job and pump() starts the
 * next only when no job is current. A Job wraps the target ImageView in a FrameLayout with a
 * TextureView behind it and plays the video muted with ExoPlayer. It then captures a
 * 480-pixel-wide bitmap and passes it, or null on error, timeout or cancellation, to the Result.
 * finish() releases the player, removes the texture, clears the current job and pumps the next
 * one.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;

final class VideoPoster {
    static final class Job {
        final Activity activity; final ImageView image; final String path; final Result result;
        FrameLayout box; TextureView texture; ExoPlayer player;
        /**
         * After 12 seconds without a frame, the job ends with a null bitmap.
         */
        boolean finished; final Runnable timeout = () -> finish(null);
        Job(Activity activity, ImageView image, String path, Result result) {
            this.activity = activity; this.image = image; this.path = path; this.result = result;
        }
        void start() {
            // A destroyed activity, a hidden image or an image with no parent ends the job at once
            // with null, which still lets the queue move on.
            if (activity.isDestroyed() || !image.isShown()) { finish(null); return; }
            ViewGroup parent = (ViewGroup) image.getParent(); if (parent == null) { finish(null); return; }
            int index = parent.indexOfChild(image); ViewGroup.LayoutParams params = image.getLayoutParams();
            // The wrapper takes the image's index and layout params, so its place in the layout is
            // unchanged. The image is added after the texture, so it is drawn on top.
            parent.removeView(image); box = new FrameLayout(activity); parent.addView(box, index, params);
            texture = new TextureView(activity); box.addView(texture, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            box.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { prepare(); }
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    // Captures on the first surface update once the player is ready. This races
                    // with the first-frame path below, and the finished flag makes whichever comes
                    // second do nothing.
                    if (player == null || player.getPlaybackState() != Player.STATE_READY) return;
                    // The height keeps the texture's aspect ratio at width 480; for example,
                    // 1920x1080 becomes 480x270. The max(1) guards prevent division by zero and a
                    // zero height.
                    Bitmap bitmap = texture.getBitmap(480, Math.max(1, Math.round(texture.getHeight() *
                        480f / Math.max(1, texture.getWidth())))); if (bitmap != null) finish(bitmap);
                }
            });
            // If the surface already exists, its available callback will not fire, so prepare() is
            // called directly. Its own guard stops a second player from being created.
            main.postDelayed(timeout, 12000); if (texture.isAvailable()) prepare();
        }
        void prepare() {
            if (player != null || finished) return;
            // Small buffer durations and a 2 MB byte target keep loading light, because only one
            // frame is needed.
            player = new ExoPlayer.Builder(activity).setMediaSourceFactory(new DefaultMediaSourceFactory(
                new RecordingPlayerActivity.OwnedDataSource.Factory()))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(500, 1500, 100, 100)
                    .setTargetBufferBytes(2 * 1024 * 1024).build()).build();
            player.setVolume(0f); player.setVideoTextureView(texture);
            player.addListener(new Player.Listener() {
                public void onPlayerError(PlaybackException error) { finish(null); }
                // Waits 100 ms after the first rendered frame before capturing.
                public void onRenderedFirstFrame() { main.postDelayed(() -> { if (!finished) {
                    Bitmap bitmap = texture.getBitmap(480, Math.max(1, Math.round(texture.getHeight() *
                        480f / Math.max(1, texture.getWidth())))); finish(bitmap); } }, 100); }
            });
            player.setMediaItem(MediaItem.fromUri("https://media.example" + path));
            player.prepare();
        }
        void finish(Bitmap bitmap) {
            // Running only once means the timeout, the error path and both capture paths can all
            // call finish() safely. The image stays inside the wrapper after the texture is
            // removed.
            if (finished) return; finished = true; main.removeCallbacks(timeout);
            if (player != null) { player.clearVideoTextureView(texture); player.release(); player = null; }
            if (box != null && texture != null) box.removeView(texture);
            if (bitmap == null) image.setContentDescription(Ui.tr(activity, "تعذرت المعاينة؛ افتح الفيديو للتشغيل",
                "Preview unavailable; open video to play", "Prévia indisponível; abra o vídeo"));
            result.finish(bitmap);
            // Only the current job clears current. Queued jobs finished by cancel() leave it alone
            // and then call pump().
            if (current == this) current = null;
            pump();
        }
    }
    interface Result { void finish(Bitmap bitmap); }
    static final Handler main = new Handler(Looper.getMainLooper());
    static final ArrayDeque<Job> queue = new ArrayDeque<>(); static Job current;
    static void load(Activity activity, ImageView image, String path, Result result) {
        queue.add(new Job(activity, image, path, result)); pump();
    }
    static void pump() {
        if (current != null || queue.isEmpty()) return; current = queue.remove(); current.start();
    }
    /**
     * Ends every queued job and the current job that belong to the activity with null, so their
     * callbacks still run. Queued jobs are removed before being finished, so pump() never restarts
     * them, and jobs from other activities continue.
     */
    static void cancel(Activity activity) {
        ArrayList<Job> removed = new ArrayList<>();
        for (Job job : queue) if (job.activity == activity) removed.add(job);
        queue.removeAll(removed); for (Job job : removed) job.finish(null);
        if (current != null && current.activity == activity) current.finish(null);
    }
}
