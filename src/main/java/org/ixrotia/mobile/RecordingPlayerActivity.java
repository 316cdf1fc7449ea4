/*
 * Plays one recording under /recordings/ in ExoPlayer, with an optional playlist of up to 60 such
 * paths, a resume prompt, and a server-side "indexed" seekable copy that the user can request.
 * onCreate builds the UI and player, then loadShared fetches the account-wide position in the
 * background. maybeResume acts only after both that fetch has returned and the player reports
 * READY. The playbackGeneration and repairGeneration counters let late callbacks from background
 * threads see that they belong to an earlier item or request and drop themselves. Progress is
 * saved every 10 seconds while started, on stop and before switching items, and all media bytes go
 * through OwnedDataSource.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RecordingPlayerActivity extends NumberActivity {
    private ExoPlayer player;
    private PlayerView view;
    private TextView status;
    private Button repairButton, previous, next;
    private String path;
    /**
     * indexed selects the "?indexed=1" copy, remoteLoaded and resumeChecked gate the resume
     * prompt, resumeDecisionPending stops saves while the prompt is open, and repairBusy tells
     * onStart to resume repair polling.
     */
    private boolean indexed, landscape, remoteLoaded, resumeChecked, resumeDecisionPending, repairBusy;
    /**
     * Each counter is bumped to invalidate callbacks already in flight; callbacks compare it with
     * the value they captured.
     */
    private int playbackGeneration, repairGeneration;
    /**
     * Account position in milliseconds, or null when the account fetch failed or returned no
     * progress, in which case the local PlaybackMemory value is used.
     */
    private Long remotePosition;
    private final android.os.Handler progressHandler = new android.os.Handler(Looper.getMainLooper());
    private final android.os.Handler repairHandler = new android.os.Handler(Looper.getMainLooper());
    private final ArrayList<String> playlist = new ArrayList<>();
    /**
     * Saves progress and reposts itself every 10 seconds until onStop clears active or removes the
     * callbacks.
     */
    private final Runnable progressPulse = new Runnable() { public void run() { if (!active) return; remember(); progressHandler.postDelayed(this, 10000); } };
    private boolean active = true;

    static void open(Activity activity, String path) { open(activity, path, new ArrayList<>()); }
    /**
     * Invalid or non-recording paths are ignored silently, so callers get no activity and no
     * error.
     */
    static void open(Activity activity, String path, ArrayList<String> paths) {
        if (PerformancePolicy.downloadPath(path) && path.startsWith("/recordings/")) {
            activity.startActivity(new Intent(activity, RecordingPlayerActivity.class).putExtra("path", path).putStringArrayListExtra("playlist", paths));
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        path = getIntent().getStringExtra("path");
        ArrayList<String> requested = getIntent().getStringArrayListExtra("playlist");
        // Playlist entries are filtered to valid, distinct recording paths and capped at 60; later
        // entries beyond the cap are dropped.
        if (requested != null) for (String item : requested)
            if (playlist.size() < 60 && item.startsWith("/recordings/")
                && PerformancePolicy.downloadPath(item) && !playlist.contains(item)) playlist.add(item);
        // Guarantees the current path is in the playlist, appending it at the end if the filter or
        // cap excluded it, so navigation() finds an index.
        if (!playlist.contains(path)) playlist.add(path);
        // Validation happens after the playlist is built, so an invalid path just closes the
        // screen.
        if (!PerformancePolicy.downloadPath(path) || !path.startsWith("/recordings/")) {
            finish();
            return;
        }
        // Starts on the indexed copy if this device previously learned one exists for the path.
        indexed = PlaybackMemory.indexed(path);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout root = Ui.column(this); root.setBackgroundColor(Color.BLACK);
        LinearLayout top = Ui.row(root);
        Ui.button(top, Ui.tr(this, "رجوع", "Back", "Voltar"), false, this::finish);
        Ui.button(top, Ui.tr(this, "عرض أفقي / عمودي", "Landscape / portrait", "Horizontal / vertical"), false, () -> {
            landscape = !landscape;
            setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        });
        for (int index = 0; index < top.getChildCount(); index++) top.getChildAt(index).setLayoutParams(
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        view = new PlayerView(this);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        view.setControllerShowTimeoutMs(3000);
        view.setShowNextButton(false); view.setShowPreviousButton(false);
        view.setBackgroundColor(Color.BLACK);
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        status = Ui.text(this, "", 14, false); status.setTextColor(Color.WHITE); root.addView(status);
        repairButton = Ui.button(root, Ui.tr(this, "إصلاح توقيت المقطع", "Repair recording timing",
                "Corrigir duração da gravação"), false, () -> Ui.dialog(this).setMessage(
                Ui.tr(this, "تجهيز نسخة تدعم المدة والتقديم إن أمكن؟ يبقى الأصل محفوظًا وتُحسب النسخة ضمن مساحة التخزين.",
                        "Prepare a seekable copy if possible? The original stays intact; the copy counts toward storage.",
                        "Preparar uma cópia com duração e avanço? O original fica intacto; a cópia conta no armazenamento."))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> repair(true, 0))
                .setNegativeButton(android.R.string.cancel, null).show());
        // Repair requests append "/repair" to the path, so paths that already carry a query string
        // cannot be repaired.
        Ui.enabled(repairButton, !path.contains("?"));
        LinearLayout controls = Ui.row(root);
        previous = Ui.button(controls, Ui.tr(this, "السابق", "Previous", "Anterior"), false, () -> change(-1));
        next = Ui.button(controls, Ui.tr(this, "التالي", "Next", "Próximo"), false, () -> change(1));
        for (int index = 0; index < controls.getChildCount(); index++) controls.getChildAt(index)
            .setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        setContentView(root); Ui.safe(this, root);

        // Every media load goes through OwnedDataSource; the seek buttons move 10 seconds either
        // way.
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(new OwnedDataSource.Factory()))
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build();
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean value) {
                if (value) MediaSeen.mark(path);
            }

            @Override public void onPlaybackStateChanged(int state) {
                // READY is one of the two triggers for maybeResume; the other is the
                // account-position callback in loadShared.
                if (state == Player.STATE_READY) maybeResume();
                // At the end of playback the account position is reset to 0 so the next open
                // starts from the beginning, but only once the account fetch has answered.
                if (state == Player.STATE_ENDED && remoteLoaded)
                    SharedPlayback.save(path, 0, player.getDuration());
            }

            @Override public void onPlayerError(PlaybackException failure) {
                // If the indexed copy fails, playback falls back once to the original and re-arms
                // the resume check; a failure of the original shows the retry message instead.
                if (indexed) {
                    PlaybackMemory.indexed(path, false); indexed = false; resumeChecked = false;
                    player.setMediaItem(MediaItem.fromUri(source()));
                    player.prepare(); player.play(); return;
                }
                status.setText(Ui.tr(RecordingPlayerActivity.this,
                        "تعذر تشغيل التسجيل. اضغط لإعادة المحاولة.",
                        "Playback failed. Tap to retry.", "Falha na reprodução. Toque para tentar."));
                // Tapping the status retries preparation of the same media item.
                status.setOnClickListener(value -> { status.setText(""); player.prepare(); player.play(); });
            }
        });
        player.setMediaItem(MediaItem.fromUri(source()));
        player.prepare(); player.play(); loadShared(); navigation();
    }

    private void loadShared() {
        remoteLoaded = false; remotePosition = null;
        // The generation and path are captured so a response arriving after change() or onDestroy
        // is ignored.
        int generation = ++playbackGeneration; String current = path;
        SharedPlayback.load(current, value -> runOnUiThread(() -> {
            if (isDestroyed() || generation != playbackGeneration || !current.equals(path)) return;
            remoteLoaded = true;
            if (value != null) {
                JSONObject progress = value.optJSONObject("progress");
                // Seconds are converted to milliseconds: 12.3456 becomes round(12345.6) = 12346.
                if (progress != null) remotePosition = Math.round(progress.optDouble("position") * 1000);
                // When the account reports an indexed copy this device did not know about,
                // playback switches to it and returns; the new item's READY state then triggers
                // maybeResume.
                if (value.optBoolean("indexed") && !indexed && !path.contains("?")) {
                    indexed = true; PlaybackMemory.indexed(path, true);
                    player.setMediaItem(MediaItem.fromUri(source())); player.prepare(); player.play(); return;
                }
            } else status.setText(Ui.tr(this, "تعذر مزامنة موضع الحساب؛ الموضع المحلي متاح.",
                    "Account position unavailable; using local progress.",
                    "Posição da conta indisponível; usando posição local."));
            // Runs when the player may already be READY, so the prompt is not missed if READY came
            // first.
            maybeResume();
        }));
    }

    private void maybeResume() {
        // Both the account answer and READY state are required, and resumeChecked limits the
        // prompt to once per loaded item.
        if (!remoteLoaded || resumeChecked || player == null
                || player.getPlaybackState() != Player.STATE_READY) return;
        resumeChecked = true;
        // The account position wins over the local one whenever the fetch returned progress.
        long saved = remotePosition == null ? PlaybackMemory.get(path) : remotePosition;
        if (GalleryRules.resumable(saved, player.getDuration(), player.isCurrentMediaItemSeekable())) {
            // Playback pauses and saving is suspended while the user decides, so the dialog does
            // not overwrite the saved position.
            resumeDecisionPending = true;
            player.pause();
            // The label is minutes and seconds of the saved position: 125000 ms gives "02:05", and
            // minutes are not capped, so 3723000 ms gives "62:03".
            Ui.dialog(this).setTitle(Ui.tr(this,
                    "متابعة المشاهدة؟", "Resume playback?", "Continuar reprodução?"))
                    .setMessage(String.format(Locale.US, "%02d:%02d",
                            saved / 60000, saved / 1000 % 60))
                    .setPositiveButton(Ui.tr(this, "متابعة", "Resume", "Continuar"), (dialog, which) -> {
                        resumeDecisionPending = false;
                        player.seekTo(saved);
                        player.play();
                    })
                    .setNegativeButton(Ui.tr(this, "من البداية", "From beginning", "Do início"), (dialog, which) -> {
                        resumeDecisionPending = false;
                        // Starting over clears both the local and the account positions before
                        // seeking.
                        PlaybackMemory.save(path, 0, 0);
                        SharedPlayback.save(path, 0, player.getDuration());
                        player.seekTo(0);
                        player.play();
                    })
                    .setOnCancelListener(dialog -> {
                        resumeDecisionPending = false;
                        player.play();
                    })
                    .show();
        } else if (saved >= 5000 && !player.isCurrentMediaItemSeekable())
            status.setText(Ui.tr(this,
                    "جهّز توقيت المقطع بزر الإصلاح لتفعيل المتابعة بين الأجهزة.",
                    "Use timing repair to resume this clip across devices.",
                    "Corrija a duração para continuar entre dispositivos."));
    }

    /**
     * The indexed copy is chosen with a query flag, never added to a path that already has a
     * query.
     */
    private String source() { return "https://media.example" + path + (indexed && !path.contains("?") ? "?indexed=1" : ""); }

    private void navigation() {
        // If the path is absent the index is -1 and both buttons are disabled.
        int index = playlist.indexOf(path);
        Ui.enabled(previous, index > 0);
        Ui.enabled(next, index >= 0 && index + 1 < playlist.size());
    }

    private void remember() {
        // Nothing is saved before the resume decision is made, so the early position 0 of a fresh
        // load cannot overwrite a stored one.
        if (player != null && remoteLoaded && resumeChecked && !resumeDecisionPending) {
            // A finished item is stored as position 0 rather than its end.
            long position = player.getPlaybackState() == Player.STATE_ENDED ? 0L : player.getCurrentPosition();
            long duration = player.getDuration();
            PlaybackMemory.save(path, position, duration);
            // The account copy is updated only for seekable media with a known positive duration;
            // an unknown duration is negative.
            if (player.isCurrentMediaItemSeekable() && duration > 0)
                SharedPlayback.save(path, position, duration);
        }
    }

    private void change(int step) {
        // Repair state is cleared before the bounds check, which invalidates pending polls and
        // in-flight repair responses.
        repairGeneration++;
        repairHandler.removeCallbacksAndMessages(null);
        repairBusy = false;
        indexed = false;
        Ui.enabled(repairButton, true);
        int target = playlist.indexOf(path) + step;
        if (target < 0 || target >= playlist.size()) return;
        // Progress is saved while path still names the old item, so it is stored under the right
        // key.
        remember();
        path = playlist.get(target);
        indexed = PlaybackMemory.indexed(path);
        resumeChecked = false; status.setText(""); status.setOnClickListener(null);
        player.setMediaItem(MediaItem.fromUri(source())); player.prepare(); player.play();
        loadShared(); navigation();
    }

    @Override protected void onStop() {
        // Clearing active stops the progress pulse and makes pending repair callbacks drop
        // themselves.
        active = false;
        progressHandler.removeCallbacksAndMessages(null);
        repairHandler.removeCallbacksAndMessages(null);
        remember();
        if (player != null) player.pause();
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
        active = true;
        // The pulse is removed before posting so repeated starts never run two pulses.
        progressHandler.removeCallbacks(progressPulse);
        progressHandler.postDelayed(progressPulse, 10000);
        // A repair that was in flight when stopped had its callbacks dropped, so polling restarts
        // here without posting a new request.
        if (repairBusy) repair(false, 0);
    }

    @Override protected void onDestroy() {
        // Bumping both generations makes queued runOnUiThread callbacks return before touching the
        // released player.
        playbackGeneration++; progressHandler.removeCallbacksAndMessages(null);
        repairGeneration++; repairHandler.removeCallbacksAndMessages(null);
        if (view != null) view.setPlayer(null);
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * With start true a new repair is POSTed, and with start false the same endpoint is fetched
     * with the default method to poll its state; attempt counts polls.
     */
    private void repair(boolean start, int attempt) {
        if (path.contains("?") || isDestroyed()) return;
        if (start) {
            repairGeneration++;
            repairBusy = true;
            Ui.enabled(repairButton, false);
        }
        // The generation and path are captured before the background call so the result applies
        // only to the request that produced it.
        int generation = repairGeneration;
        String current = path;
        status.setText(Ui.tr(this, "جارٍ تجهيز نسخة التوقيت… الأصل محفوظ.",
                "Preparing timing copy… original preserved.", "Preparando cópia… original preservado."));
        Api.IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = Api.connection(current + "/repair");
                if (start) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write("{}".getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Error responses still carry a JSON body, read from the error stream.
                InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject data = new JSONObject(new String(Api.read(body, 32768), StandardCharsets.UTF_8));
                // Throwing routes HTTP errors to the same catch path as network failures, with the
                // server's message.
                if (code >= 400) throw new Api.Failure(code, data.optString("error"));
                runOnUiThread(() -> {
                    // Results are dropped if the screen is gone, a newer request or item change
                    // has happened, or the activity is stopped.
                    if (isDestroyed() || generation != repairGeneration || !active) return;
                    String state = data.optString("state");
                    if (state.equals("ready")) {
                        repairBusy = false; Ui.enabled(repairButton, true);
                        // The original's position is saved before the media item is replaced with
                        // the indexed copy.
                        remember();
                        indexed = true; PlaybackMemory.indexed(current, true);
                        resumeChecked = false;
                        player.setMediaItem(MediaItem.fromUri("https://media.example" + current
                            + "?indexed=1"));
                        player.prepare();
                        player.play();
                        status.setText(Ui.tr(this, "نسخة التوقيت جاهزة؛ الأصل لم يتغير.",
                                "Timing copy ready; original unchanged.", "Cópia pronta; original inalterado."));
                    } else if (state.equals("working") && attempt < 90) repairHandler.postDelayed(
                            () -> repair(false, attempt + 1), 2000);
                    else {
                        // Any other state ends the repair and shows the server's error text, or a
                        // default message if there is none.
                        repairBusy = false; Ui.enabled(repairButton, true);
                        status.setText(data.optString("error", Ui.tr(this,
                                "تعذر تجهيز النسخة الآن؛ الأصل محفوظ.",
                                "Copy unavailable now; original preserved.", "Cópia indisponível; original preservado.")));
                    }
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != repairGeneration || !active) return;
                    repairBusy = false; Ui.enabled(repairButton, true);
                    status.setText(Api.error(this, failure));
                    // The retry polls the existing repair rather than POSTing a new one.
                    RetryNotice.show(status, () -> repair(false, 0));
                });
            } finally {
                // Runs on the background thread whether the request succeeded or failed.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** Loads media only from the app's own origin. */
    static final class OwnedDataSource extends BaseDataSource {
        private Uri uri;
        private HttpURLConnection connection;
        private InputStream input;
        private long remaining;
        private boolean opened;

        /**
         * Marks the source as a network source for transfer listeners.
         */
        OwnedDataSource() { super(true); }

        @Override public long open(DataSpec dataSpec) throws IOException {
            // The origin is checked before any transfer events or connection, so a foreign URI
            // fails at once.
            if (!Api.own(dataSpec.uri.toString())) throw new IOException("Invalid media origin");
            transferInitializing(dataSpec);
            uri = dataSpec.uri;
            // The request path is rebuilt from the encoded path plus query and checked again
            // against the download rules.
            String api = uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
            if (!PerformancePolicy.downloadPath(api)) throw new IOException("Invalid media path");
            connection = Api.connection(api);
            // A Range header is sent only when needed: position 1000 with length 500 gives
            // "bytes=1000-1499", and position 1000 with an unset length gives "bytes=1000-".
            if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length != C.LENGTH_UNSET ? Long.toString(dataSpec.position + dataSpec.length - 1) : "");
                connection.setRequestProperty("Range", range);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("Media unavailable");
            input = connection.getInputStream();
            // A 200 fallback may start from byte 0; skip fully before answering a range.
            if (status == HttpURLConnection.HTTP_OK && dataSpec.position > 0) {
                // skip may return 0 without reaching the end, so one byte is read to make progress
                // or detect that the stream ended early.
                long skipped = dataSpec.position;
                while (skipped > 0) {
                    long next = input.skip(skipped);
                    if (next == 0) {
                        if (input.read() < 0) throw new EOFException();
                        next = 1;
                    }
                    skipped -= next;
                }
            }
            long header = connection.getHeaderFieldLong("Content-Length", C.LENGTH_UNSET);
            // A requested length wins; otherwise a 200 Content-Length covers the whole file, so
            // the skipped prefix is subtracted (10000 - 1000 = 9000), while a 206 length already
            // covers the range.
            remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                    : (header < 0 ? C.LENGTH_UNSET
                    : header - (status == HttpURLConnection.HTTP_OK ? dataSpec.position : 0));
            // opened pairs this transferStarted with exactly one transferEnded in close.
            opened = true; transferStarted(dataSpec); return remaining;
        }

        @Override public int read(byte[] target, int offset, int wanted) throws IOException {
            if (wanted == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            // With a known length, reads are clamped so they never go past the requested range.
            int amount = remaining == C.LENGTH_UNSET ? wanted : (int) Math.min(wanted, remaining);
            int read = input.read(target, offset, amount);
            if (read < 0) return C.RESULT_END_OF_INPUT;
            if (remaining != C.LENGTH_UNSET) remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override public Map<String, List<String>> getResponseHeaders() {
            return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
        }
        @Override public Uri getUri() { return uri; }
        /**
         * The finally block disconnects and resets state even when closing the stream throws.
         */
        @Override public void close() throws IOException {
            try { if (input != null) input.close(); } finally {
                input = null;
                if (connection != null) connection.disconnect();
                connection = null; uri = null;
                if (opened) { opened = false; transferEnded(); }
            }
        }

        static final class Factory implements DataSource.Factory {
            /**
             * Each call creates a fresh instance, so every load has its own connection and
             * counters.
             */
            @Override public DataSource createDataSource() { return new OwnedDataSource(); }
        }
    }
}
