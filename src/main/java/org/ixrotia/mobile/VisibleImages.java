/*
 * Loads thumbnails lazily for bound image views, and only for views currently on screen. bind and
 * observe queue a debounced scan on adds, clicks, scrolls and layouts. Each scan fills views from
 * a shared byte-bounded cache and starts new loads only while fewer than two are running.
 * Recording posters go through VideoPoster; other images are fetched and decoded on a background
 * pool. Every completion clears the item's pending flag and rescans, and a static epoch makes any
 * load that straddles clear() drop its result.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VisibleImages {
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    /**
     * The size is counted in bitmap bytes, so an 800x600 bitmap at four bytes per pixel counts
     * 1,920,000 and about three fit in the 6 MiB budget.
     */
    private static final LruCache<String, Bitmap> CACHE =
        new LruCache<String, Bitmap>(6 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    // Bumped by clear() so that loads still in flight drop their results.
    private static volatile long epoch;

    /**
     * Static, so it affects every instance and empties the cache for all screens.
     */
    static void clear() { epoch++; CACHE.evictAll(); }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Item> items = new ArrayList<>();
    private final Runnable scan = this::scan;
    private boolean active;
    /**
     * Number of loads in flight; scan starts no new load once it reaches two.
     */
    private int running;

    VisibleImages(Activity activity) { this.activity = activity; }

    /**
     * Each call adds a new item, so binding the same view twice tracks it twice; the placeholder
     * icon depends on whether the path is a recording.
     */
    void bind(ImageView image, String path) {
        items.add(new Item(image, path));
        image.setBackground(Ui.panel(activity, Ui.LILAC, 16));
        image.setImageResource(path.startsWith("/recordings/")
            ? android.R.drawable.ic_media_play
            : android.R.drawable.ic_menu_gallery);
        // A click resets only the first item for this view, so an image that finished without a
        // bitmap can be retried.
        image.setOnClickListener(v -> {
            for (Item item : items) {
                if (item.view.get() == image) {
                    item.done = false;
                    schedule();
                    break;
                }
            }
        });
        schedule();
    }

    void observe(View root) {
        // Scrolls and layout changes can bring views on screen, so each one requests a scan.
        root.getViewTreeObserver().addOnScrollChangedListener(this::schedule);
        root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> schedule());
    }

    void resume() { active = true; schedule(); }

    void pause() {
        active = false;
        handler.removeCallbacks(scan);
        VideoPoster.cancel(activity);
        for (Item item : items) {
            // Recordings without a cached poster are marked not done, so the first scan after
            // resume tries them again.
            if (item.path.startsWith("/recordings/") && CACHE.get(item.path) == null) {
                item.done = false;
            }
        }
    }

    void destroy() {
        pause();
        items.clear();
    }

    private void schedule() {
        if (active) {
            // Replacing the pending scan debounces bursts: many scroll events yield one scan 90 ms
            // after the last.
            handler.removeCallbacks(scan);
            handler.postDelayed(scan, 90);
        }
    }

    private void scan() {
        if (!active || activity.isDestroyed()) return;
        for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            ImageView view = item.view.get();
            if (view == null) {
                // The view was garbage-collected, so its item is pruned.
                iterator.remove();
                continue;
            }
            // getGlobalVisibleRect returns false when no part of the view is visible, so
            // off-screen views wait for a later scan.
            if (item.done || item.pending || !view.isShown() || !view.getGlobalVisibleRect(new Rect()))
                continue;
            Bitmap cached = CACHE.get(item.path);
            if (cached != null) {
                view.setImageBitmap(cached);
                item.done = true;
                continue;
            }
            // This stops the whole pass; items not yet reached are picked up by the schedule()
            // that each completion calls.
            if (running >= 2) return;
            running++;
            item.pending = true;
            // Captured so a completion can tell whether clear() ran while it was loading.
            final long current = epoch;
            if (item.path.startsWith("/recordings/")) {
                VideoPoster.load(activity, view, item.path, loaded -> {
                    running--;
                    item.pending = false;
                    // done is set even when nothing loaded, so a failed item is not retried on
                    // every scan.
                    item.done = true;
                    ImageView latest = item.view.get();
                    if (current == epoch && latest != null && loaded != null) {
                        CACHE.put(item.path, loaded);
                        latest.setImageBitmap(loaded);
                    }
                    schedule();
                });
                continue;
            }
            WORK.execute(() -> {
                Bitmap result = null;
                HttpURLConnection connection = null;
                try {
                    // Tasks queued before a clear() are dropped, though finally still posts and
                    // frees the slot.
                    if (current != epoch) return;
                    if (item.path.startsWith("/recordings/")) {
                        result = RecordingPoster.load(item.path);
                        if (result != null && current == epoch) CACHE.put(item.path, result);
                        return;
                    }
                    connection = Api.connection(item.path);
                    int status = connection.getResponseCode();
                    if (status == 403) {
                        Api.clearPrivate();
                        return;
                    }
                    if (status != 200) return;
                    // Api.read is given a 1 MiB limit.
                    byte[] bytes = Api.read(connection.getInputStream(), 1024 * 1024);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The first decode reads only the dimensions, so images with no size or more
                    // than 20000 pixels per side are rejected before any pixels are allocated.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth > 20000 || bounds.outHeight > 20000) return;
                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = 1;
                    // The sample size doubles until both sides fit in 800: a 3000x2000 image gives
                    // 1500x1000 at 2 and 750x500 at 4, so it decodes at 4.
                    while (bounds.outWidth / bounds.inSampleSize > 800
                        || bounds.outHeight / bounds.inSampleSize > 800) {
                        bounds.inSampleSize *= 2;
                    }
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (result != null && current == epoch) CACHE.put(item.path, result);
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                    Bitmap loaded = result;
                    // Posting back keeps running, pending and done changes on the main thread,
                    // even after an exception or early return.
                    handler.post(() -> {
                        running--;
                        item.pending = false;
                        item.done = true;
                        ImageView latest = item.view.get();
                        if (current == epoch && latest != null && loaded != null) {
                            latest.setImageBitmap(loaded);
                        }
                        schedule();
                    });
                }
            });
        }
    }

    /**
     * The view is held weakly so this list never keeps a discarded view alive.
     */
    private static final class Item {
        WeakReference<ImageView> view;
        String path;
        boolean pending;
        boolean done;
        Item(ImageView view, String path) {
            this.view = new WeakReference<>(view);
            this.path = path;
        }
    }
}
