package org.ixrotia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

/** The rules under the jobs: gallery windows, session limits, policies, kinds, errors and pushes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String ID = "0123abcd-0123-4567-89ab-0123456789ab";

    static long midnight(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(ZoneId.of("America/New_York")).toInstant().toEpochMilli();
    }

    @Test public void galleryPeriodsAreMidnightWindowsAcrossDaylightSaving() {
        TimeZone zone = TimeZone.getTimeZone("America/New_York");
        // 15:00 on 9 March 2026; clocks went forward early on 8 March, so that day has 23 hours.
        long afternoon = midnight(2026, 3, 9) + 15 * 3_600_000L;
        assertNull(GalleryRules.period(0, afternoon, zone));
        assertArrayEquals(new long[] {midnight(2026, 3, 9), midnight(2026, 3, 10)}, GalleryRules.period(1, afternoon, zone));
        assertArrayEquals(new long[] {midnight(2026, 3, 8), midnight(2026, 3, 9)}, GalleryRules.period(2, afternoon, zone));
        assertEquals(23 * 3_600_000L, midnight(2026, 3, 9) - midnight(2026, 3, 8));
        assertArrayEquals(new long[] {midnight(2026, 3, 3), midnight(2026, 3, 10)}, GalleryRules.period(3, afternoon, zone));
    }

    @Test public void resumingNeedsTheSameItemPastFiveSecondsAndShortOfTheEnd() {
        assertFalse(GalleryRules.resumable(4_999, 60_000, true));
        assertTrue(GalleryRules.resumable(5_000, 60_000, true));
        assertTrue(GalleryRules.resumable(56_999, 60_000, true));
        assertFalse(GalleryRules.resumable(57_000, 60_000, true));
        assertTrue(GalleryRules.resumable(600_000, 0, true));
        assertFalse(GalleryRules.resumable(20_000, 60_000, false));
    }

    @Test public void sessionLimitsRunFromZeroToEightHoursAndExpireAtTheLimit() {
        assertFalse(SessionTiming.valid(-1));
        assertTrue(SessionTiming.valid(0));
        assertTrue(SessionTiming.valid(480));
        assertFalse(SessionTiming.valid(481));
        assertFalse(SessionTiming.expired(0, 0, Long.MAX_VALUE / 2));
        assertFalse(SessionTiming.expired(5, 1_000, 1_000 + 5 * 60_000L - 1));
        assertTrue(SessionTiming.expired(5, 1_000, 1_000 + 5 * 60_000L));
        assertFalse(SessionTiming.expired(481, 0, Long.MAX_VALUE / 2));
    }

    @Test public void policyKnowsReadsDownloadPathsAndRetries() {
        assertTrue(PerformancePolicy.readOnly("snap-list"));
        assertFalse(PerformancePolicy.readOnly("support-request"));
        String[] accepted = {"/snapshots/" + ID, "/recordings/" + ID + "?trash=1", "/recordings/" + ID + "?indexed=1",
            "/device-files/" + ID, "/exports/" + "0123456789abcdef".repeat(4) + ".zip"};
        for (String path : accepted) assertTrue(path, PerformancePolicy.downloadPath(path));
        assertFalse(PerformancePolicy.downloadPath("/recordings/" + ID + "?trash=1&x"));
        assertFalse(PerformancePolicy.downloadPath(null));
        assertTrue(PerformancePolicy.reconnect("failed", 2));
        assertTrue(PerformancePolicy.reconnect("timeout", 0));
        assertFalse(PerformancePolicy.reconnect("disconnected", 0));
        assertFalse(PerformancePolicy.reconnect("failed", 3));
    }

    @Test public void audioKindsAndLatinDigits() {
        assertTrue(LiveControlState.enableAudio(false, "video-1", "video-1"));
        assertFalse(LiveControlState.enableAudio(true, "video-1", "video-1"));
        assertTrue(LiveControlState.enableAudio(true, null, "video-1"));
        assertEquals("image", MediaKind.of("Photo.JPEG"));
        assertEquals("video", MediaKind.of("clip.MOV"));
        assertEquals("audio", MediaKind.of("song.Flac"));
        assertEquals("document", MediaKind.of("notes.mp3.txt"));
        Locale latin = NumberLocale.latin(Locale.forLanguageTag("ar-EG"));
        assertEquals("ar-EG-u-nu-latn", latin.toLanguageTag());
        assertEquals("5", java.text.NumberFormat.getInstance(latin).format(5));
    }

    @Test public void errorsReadTheServiceMessageElseTheStatusOrTheConnection() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        assertEquals("Device offline", Api.error(c, new Api.Failure(409, "Device offline")));
        assertEquals("Sign in again", Api.error(c, new Api.Failure(401, "")));
        assertEquals("Not allowed", Api.error(c, new Api.Failure(403, null)));
        assertEquals("The request failed (500)", Api.error(c, new Api.Failure(500, "")));
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) { closed = socket.getLocalPort(); }
        System.setProperty("ixrotia.service", "http://localhost:" + closed);
        try { Api.call("dashboard", null, ""); throw new AssertionError("reached a closed port"); }
        catch (Exception unreachable) { assertEquals("Could not reach the service", Api.error(c, unreachable)); }
        finally { System.clearProperty("ixrotia.service"); }
    }

    static RemoteMessage message(boolean notification, String recordingId, String deviceId) {
        Bundle bundle = new Bundle();
        if (notification) { bundle.putString("gcm.n.e", "1"); bundle.putString("gcm.n.body", "Motion seen"); }
        bundle.putString("recordingId", recordingId);
        bundle.putString("deviceId", deviceId);
        return new RemoteMessage(bundle);
    }

    @Test public void pushShowsNotificationsWithWellShapedIdsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        app.getSharedPreferences("mobile", 0).edit().putBoolean("push_enabled", true).commit();
        ParentMessagingService push = Robolectric.setupService(ParentMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        push.onMessageReceived(message(false, ID, ID));
        assertEquals(0, shadowOf(manager).size());
        push.onMessageReceived(message(true, ID, "Device-1"));
        assertEquals(1, shadowOf(manager).size());
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ID, open.getStringExtra("recordingId"));
        assertFalse(open.hasExtra("deviceId"));
    }
}
