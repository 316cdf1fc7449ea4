/*
 * Reads and writes playback progress for URLs of the form /recordings/ followed by a 36-character
 * id, through "workspace-tools-progress". Both calls run on one single-thread executor, so
 * requests are handled in the order they were submitted. Both also skip their work if
 * Api.privateEpoch changed after the call. load hands null to the callback for a bad URL or any
 * failure, and save ignores positions outside 0..duration or a zero duration.
 */
package org.ixrotia.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class SharedPlayback {
    interface Loaded { void accept(JSONObject progress); }
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor();

    static String id(String url) {
        return url != null && url.matches("/recordings/[a-f0-9-]{36}")
                ? url.substring("/recordings/".length()) : null;
    }

    static void load(String url, Loaded callback) {
        String id = id(url); long epoch = Api.privateEpoch;
        SYNC.execute(() -> {
            JSONObject progress = null;
            try { if (id != null && epoch == Api.privateEpoch)
                progress = Api.call("workspace-tools-progress", Api.json("id", id), ""); }
            catch (Exception ignored) {}
            // The callback runs on the SYNC worker thread, not the main thread, and is skipped if
            // the epoch changed.
            if (epoch == Api.privateEpoch) callback.accept(progress);
        });
    }

    static void save(String url, long ms, long durationMs) {
        String id = id(url); long epoch = Api.privateEpoch;
        if (id == null || ms < 0 || durationMs <= 0 || ms > durationMs) return;
        SYNC.execute(() -> {
            if (epoch != Api.privateEpoch) return;
            try { JSONObject body = Api.json("id", id); body.put("position", ms / 1000.0);
                body.put("duration", durationMs / 1000.0);
                Api.call("workspace-tools-progress", body, ""); } catch (Exception ignored) {}
        });
    }
}
