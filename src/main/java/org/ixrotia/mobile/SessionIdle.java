/*
 * Tracks inactivity for the signed-in session and signs the user out once the server's idle limit
 * has passed. start and stop bind the tracker to the activity in front. While one is bound, a
 * one-second pulse reads the "parent-activity" state, and interaction records local touches and
 * reports them. All timing lives in static fields tied to one cookie and one Api.privateEpoch;
 * identity resets those fields when either changes. Network results are posted back to the main
 * looper before they change any field, and expire clears the cookie and private data, then
 * relaunches MainActivity.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class SessionIdle {
    /**
     * Main-looper handler that runs pulse and trailing and applies every network result, so those
     * field updates happen on one thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so a finished activity is not kept alive; stop clears it only for the activity
     * that is current.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static long epoch = -1;
    private static String session = "";
    /**
     * minutes is the server's idle limit, where 0 turns expiry off. serverAt is the server's last
     * activity time and localAt the last local interaction. lastWrite is when a touch last
     * succeeded, lastRead when a response was last accepted, and lastAttempt feeds the 5-second
     * throttle on reads.
     */
    private static int minutes; private static long serverAt, localAt, lastWrite, lastRead, lastAttempt;
    /**
     * known means minutes and serverAt came from a response for the current identity; busy allows
     * one request in flight; locking stays set after expire until identity resets it.
     */
    private static boolean known, busy, locking;
    // Polls once a second while an activity is in front; refreshes the idle state when unknown, expired or stale.
    private static final Runnable pulse = new Runnable() {
        @Override public void run() {
            Activity active = current.get();
            if (active == null || active.isFinishing() || active.isDestroyed()) return;
            identity();
            long now = System.currentTimeMillis();
            if (authenticated() && !locking
                    && (!known
                    || SessionTiming.expired(minutes, Math.max(serverAt, localAt), now)
                    || now - lastRead >= 30_000)) request(false);
            UI.postDelayed(this, 1_000);
        }
    };
    /**
     * Sends the deferred touch, but only while an activity is bound and a positive limit is known.
     */
    private static final Runnable trailing = () -> {
        if (current.get() != null && known && minutes > 0) request(true);
    };

    private static String cookie() {
        String value = CookieManager.getInstance().getCookie(Api.ORIGIN);
        return value == null ? "" : value;
    }

    private static boolean authenticated() {
        // Needs a cookie named tamanina_parent with exactly 64 lowercase hex characters, either
        // first or after a semicolon; (?s) lets the wildcards cross line breaks.
        return cookie().matches("(?s).*(?:^|;\\s*)tamanina_parent=[a-f0-9]{64}(?:;.*|$)");
    }

    // Resets all cached timing whenever the private epoch or the session cookie changes.
    private static void identity() {
        String value = cookie();
        if (epoch == Api.privateEpoch && session.equals(value)) return;
        epoch = Api.privateEpoch;
        session = value;
        known = false;
        lastAttempt = lastWrite = lastRead = localAt = serverAt = 0;
        // Clearing locking lets a new session make requests again after an earlier one expired.
        locking = false;
    }

    static void start(Activity activity) {
        // UnlockActivity is never bound, so it starts no polling.
        if (activity instanceof UnlockActivity) return;
        identity();
        current = new WeakReference<>(activity);
        // Removing first keeps a single pulse chain even when start runs twice without stop.
        UI.removeCallbacks(pulse);
        if (authenticated()) request(false);
        UI.postDelayed(pulse, 1_000);
    }

    static void stop(Activity activity) {
        // If an older activity stops after a newer one started, the comparison fails and the newer
        // activity's polling keeps running.
        if (current.get() == activity) {
            current.clear();
            UI.removeCallbacks(pulse);
            UI.removeCallbacks(trailing);
        }
    }

    static void interaction(Activity activity) {
        if (activity instanceof UnlockActivity || !LocalLock.ready()) return;
        identity();
        if (!authenticated() || locking) return;
        if (!known) { request(false); return; }
        // A limit of 0 means no idle timeout, so nothing needs reporting.
        if (minutes == 0) return;
        long now = System.currentTimeMillis(), expiry = Math.max(serverAt, localAt);
        // A session that is already past expiry is not extended by this touch; it is checked with
        // the server instead.
        if (SessionTiming.expired(minutes, expiry, now)) { request(false); return; }
        // localAt pushes expiry out through max(serverAt, localAt). Example: if the last write was
        // 10 s ago, the report is deferred 5 s through trailing, and each new touch reschedules
        // it.
        localAt = System.currentTimeMillis();
        // Activity is reported at most every 15 seconds; a trailing report covers the rest.
        if (localAt - lastWrite >= 15_000) request(true);
        else { UI.removeCallbacks(trailing); UI.postDelayed(trailing, 15_000 - (localAt - lastWrite)); }
    }

    static void accept(JSONObject activity) {
        // The -1 default makes a response without minutes invalid, so it is ignored.
        int value = activity.optInt("minutes", -1);
        if (!SessionTiming.valid(value)) return;
        // Resets stale timing first, so the values set below belong to the current identity.
        identity();
        known = true; minutes = value;
        // A missing activeAt counts the server as active right now.
        serverAt = activity.optLong("activeAt", System.currentTimeMillis());
        lastRead = System.currentTimeMillis();
    }

    private static void request(boolean touch) {
        // A touch that meets a request in flight goes out through trailing a second later.
        if (touch && busy) { UI.removeCallbacks(trailing); UI.postDelayed(trailing, 1_000); }
        if (busy || locking || !authenticated()) return;
        long now = System.currentTimeMillis();
        // Plain reads run at most once per 5 s; touches skip this throttle.
        if (!touch && now - lastAttempt < 5_000) return;
        lastAttempt = now;
        // The cookie and epoch are captured here so the reply can be discarded if either changes
        // while the call runs.
        String source = cookie(); long started = Api.privateEpoch; busy = true;
        Api.IO.execute(() -> {
            JSONObject activity = null; Exception failure = null;
            // A touch sends an empty object as the body; a read passes null.
            try { activity = Api.call("parent-activity", touch ? new JSONObject() : null, ""); }
            catch (Exception caught) { failure = caught; }
            Exception result = failure; JSONObject response = activity;
            UI.post(() -> {
                // busy is cleared before any early return, so every outcome allows the next
                // request.
                busy = false;
                if (!source.equals(cookie())) { identity(); return; }
                // Status 401 and status 403 both end the session.
                if (result instanceof Api.Failure
                        && ((Api.Failure) result).status == 401) { expire(); return; }
                if (result instanceof Api.Failure
                        && ((Api.Failure) result).status == 403) { expire(); return; }
                if (started != Api.privateEpoch) { identity(); return; }
                if (response != null) {
                    accept(response);
                    if (touch) lastWrite = System.currentTimeMillis();
                    // This check uses only the server's activity time.
                    if (SessionTiming.expired(minutes, serverAt, System.currentTimeMillis())) expire();
                } else if (known && SessionTiming.expired(minutes, Math.max(serverAt, localAt),
                        System.currentTimeMillis())) expire();
            });
        });
    }

    // Drops the session cookie and private data, then restarts at the main screen in a fresh task.
    private static void expire() {
        // Runs at most once until identity clears locking.
        if (locking) return;
        Activity activity = current.get();
        // With no bound activity nothing changes and locking stays false, so a later request can
        // still expire the session.
        if (activity == null) return;
        locking = true; known = false; UI.removeCallbacks(trailing);
        // An empty value with Max-Age=0 deletes the session cookie.
        CookieManager.getInstance().setCookie(Api.ORIGIN,
                "tamanina_parent=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Strict");
        CookieManager.getInstance().flush(); Api.clearPrivate();
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so earlier screens cannot be
        // returned to.
        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
