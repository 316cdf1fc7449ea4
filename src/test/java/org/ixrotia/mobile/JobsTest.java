package org.ixrotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.ixrotia.service.LocalService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static LocalService service;
    String tablet;

    @Before public void start() throws Exception {
        service = new LocalService("secret");
        System.setProperty("ixrotia.service", service.address());
        tablet = service.device("Tablet", true, Map.of("notes.txt", "hello".getBytes(StandardCharsets.UTF_8)));
    }

    @After public void stop() { service.stop(); }

    /** Runs the main looper in 10 ms steps, for about 15 s at most, until the condition holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(10); }
        return condition.getAsBoolean();
    }

    static void until(BooleanSupplier condition) throws InterruptedException { assertTrue("timed out", await(condition)); }

    static void until(Activity activity, String text) throws InterruptedException {
        boolean shown = await(() -> screen(activity).contains(text));
        assertTrue("no " + text + " in\n" + screen(activity), shown);
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>(); all.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof TextView && view.isShown()) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    static Button button(Activity activity, String label) throws InterruptedException { return button(activity.getWindow().getDecorView(), label); }

    static Button button(View root, String label) throws InterruptedException {
        // Ui's buttons ignore taps within 650 ms of the last one, counted from boot.
        // Screens add and enable their buttons once the service answers, later on a busy machine.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        await(() -> { Button found = find(root, label); return found != null && found.isEnabled(); });
        Button found = find(root, label);
        if (found == null) throw new AssertionError("no button " + label + " in\n" + text(root));
        return found;
    }

    static Button find(View root, String label) {
        for (View view : views(root)) if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        return null;
    }

    static MainActivity signIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until(main, "Sign in");
        for (View view : views(main.getWindow().getDecorView())) if (view instanceof EditText) ((EditText) view).setText("secret");
        button(main, "Sign in").performClick();
        until(main, "Files");
        return main;
    }

    @Test public void startSignsInAndHubOpensScreens() throws Exception {
        MainActivity main = signIn();
        assertTrue(screen(main).contains("Tablet"));
        assertEquals(tablet, main.getSharedPreferences("mobile", 0).getString("device", ""));
        button(main, "Files").performClick();
        assertEquals(FilesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        button(main, "Location").performClick();
        Intent location = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(tablet, location.getStringExtra("deviceId"));
        String[][] tiles = {{"Distribution", DistributionActivity.class.getName()}, {"Support", SupportActivity.class.getName()}, {"Session", SessionSettingsActivity.class.getName()}};
        for (String[] tile : tiles) {
            button(main, tile[0]).performClick();
            assertEquals(tile[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        button(main, "Downloads").performClick();
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        button(main, "App lock").performClick();
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSharedPreferences("local-lock", 0).getBoolean("enabled", false));
        // Away for 31 s: the lock comes back, and coming back again past the unlock screen keeps the hub hidden.
        // Other tests leave their screens started; here only the hub is.
        java.lang.reflect.Field visible = LocalLock.class.getDeclaredField("visible"); visible.setAccessible(true); visible.setInt(null, 1);
        android.app.Instrumentation lifecycle = new android.app.Instrumentation();
        lifecycle.callActivityOnStop(main); org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(31)); lifecycle.callActivityOnStart(main);
        assertEquals(UnlockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LocalLock.ready());
        lifecycle.callActivityOnStop(main); lifecycle.callActivityOnStart(main);
        assertEquals(View.INVISIBLE, main.getWindow().getDecorView().getVisibility());
    }

    @Test public void filesBrowseUploadAndListTransfers() throws Exception {
        MainActivity main = signIn();
        button(main, "Files").performClick();
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        until(files, "Workspace");
        button(files, "Workspace").performClick();
        until(files, "notes.txt");
        for (View view : views(files.getWindow().getDecorView())) if (view instanceof android.widget.CheckBox) ((android.widget.CheckBox) view).setChecked(true);
        button(files, "Upload selected to server").performClick();
        until(files, "ready");
        assertTrue(screen(files).contains("notes.txt"));
        button(files, "Download");
    }

    static android.widget.Spinner spinner(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof android.widget.Spinner) return (android.widget.Spinner) view;
        throw new AssertionError("no spinner");
    }

    /** Waits for a dialog to show and returns it. */
    static android.app.AlertDialog dialog() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() throws InterruptedException { dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); }

    /** Uploads the tablet's notes.txt to the server from the files screen, after signIn(). */
    static FilesActivity uploadNotes() throws Exception {
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        until(files, "Workspace"); button(files, "Workspace").performClick(); until(files, "notes.txt");
        for (View view : views(files.getWindow().getDecorView())) if (view instanceof android.widget.CheckBox) ((android.widget.CheckBox) view).setChecked(true);
        button(files, "Upload selected to server").performClick(); until(files, "ready");
        return files;
    }

    @Test public void filesReplaceFromPhoneThenRestorePrevious() throws Exception {
        signIn();
        FilesActivity files = uploadNotes();
        spinner(files).setSelection(0); until(files, "Refresh folder");
        button(files, "Refresh folder").performClick(); until(files, "Replace using this name");
        button(files, "Replace using this name").performClick();
        java.io.File phone = java.io.File.createTempFile("phone", ".txt"); java.nio.file.Files.writeString(phone.toPath(), "hello, world");
        shadowOf(files).receiveResult(shadowOf(files).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(phone)));
        confirm(); until(files, "Uploaded; waiting for the device to receive it");
        spinner(files).setSelection(3); until(files, "Restore previous version");
        assertTrue(screen(files).contains("notes.txt · file\ndone"));
        button(files, "Restore previous version").performClick(); confirm();
        until(files, "restored");
    }

    @Test public void filesDeleteMovesToRecycleBinAndRelists() throws Exception {
        signIn();
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        until(files, "Workspace"); button(files, "Workspace").performClick(); until(files, "notes.txt");
        button(files, "Delete").performClick(); confirm();
        until(() -> screen(files).contains("Root folders") && !screen(files).contains("notes.txt"));
        assertEquals("Moved to device Recycle Bin.", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void distributionDeliversACopyToTheChosenFolder() throws Exception {
        signIn(); uploadNotes();
        DistributionActivity distribution = Robolectric.buildActivity(DistributionActivity.class).setup().get();
        until(distribution, "No distributions yet.");
        button(distribution, "Choose destination folder").performClick();
        View dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        button(dialog, "Workspace").performClick();
        until(() -> text(dialog).contains("Use this folder"));
        button(dialog, "Use this folder").performClick();
        for (View view : views(distribution.getWindow().getDecorView())) if (view instanceof EditText) ((EditText) view).setText("copy.txt");
        button(distribution, "Review distribution").performClick(); confirm();
        until(distribution, "Saved on device");
        assertTrue(screen(distribution).contains("Tablet · copy.txt"));
    }

    @Test public void editedCopyReturnsToTheDevice() throws Exception {
        signIn(); FilesActivity files = uploadNotes();
        button(files, "Edit and return file").performClick();
        ActivityController<EditFileActivity> controller = Robolectric.buildActivity(EditFileActivity.class, shadowOf(files).getNextStartedActivity()).setup();
        EditFileActivity edit = controller.get();
        until(edit, "Copy ready to edit.");
        button(edit, "Open in editor").performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        Intent editor = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        controller.pause().stop();
        try (java.io.OutputStream out = edit.getContentResolver().openOutputStream(editor.getData(), "wt")) { out.write("hello, edited".getBytes(StandardCharsets.UTF_8)); }
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, null);
        controller.restart().resume(); confirm();
        until(edit, "Uploaded; check transfer history for the laptop save result.");
    }

    @Test public void supportRequestWaitsForTheDevice() throws Exception {
        signIn();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        button(support, "Check device resources").performClick();
        until(support, "Waiting for device");
        support.getSharedPreferences("mobile", 0).edit().putString("device", service.device("Laptop", true, Map.of())).commit();
        SupportActivity other = Robolectric.buildActivity(SupportActivity.class).setup().get();
        until(other, "Support is enabled");
        assertFalse(screen(other).contains("Waiting for device"));
    }

    @Test public void locationRequestReachesTheDevice() throws Exception {
        MainActivity main = signIn();
        service.device("Laptop", true, Map.of());
        button(main, "Location").performClick();
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        until(location, "Data refreshed");
        // Picking another laptop while a fetch is running loads that laptop.
        android.widget.Spinner picker = spinner(location);
        synchronized (service) {
            button(location, "Refresh data").performClick();
            picker.setSelection(1); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        until(location, "Data refreshed");
        assertEquals("Laptop", picker.getSelectedItem());
        assertFalse(screen(location).contains("Could not load this laptop"));
        button(location, "Find current location").performClick();
        until(location, "Request sent; waiting for the laptop…");
    }

    @Test public void wrongPasswordStaysOnLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(main, "Sign in");
        for (View view : views(main.getWindow().getDecorView())) if (view instanceof EditText) ((EditText) view).setText("nope");
        button(main, "Sign in").performClick();
        until(main, "Wrong password");
    }

    @Test public void signOutForgetsTheSession() throws Exception {
        MainActivity main = signIn(); long epoch = Api.privateEpoch;
        button(main, "Sign out").performClick();
        assertEquals(epoch + 1, Api.privateEpoch);
        assertTrue(screen(main).contains("Signed out"));
        try { Api.call("dashboard", null, ""); throw new AssertionError("still signed in"); }
        catch (Api.Failure failure) { assertEquals(401, failure.status); }
    }

    @Test public void idleSignOutFollowsTheSavedLimit() throws Exception {
        MainActivity main = signIn(); long epoch = Api.privateEpoch;
        button(main, "Session").performClick();
        SessionSettingsActivity settings = Robolectric.buildActivity(SessionSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        until(settings, "Current duration: 30 minutes");
        // The parent last acted six minutes ago: past the five-minute limit chosen below, within the first.
        java.lang.reflect.Field activeAt = LocalService.class.getDeclaredField("activeAt"); activeAt.setAccessible(true);
        activeAt.setLong(service, System.currentTimeMillis() - 6 * 60_000);
        spinner(settings).setSelection(1);
        button(settings, "Save session duration").performClick();
        until(settings, "Saved: sign out after 5 minutes of inactivity.");
        until(() -> Api.privateEpoch == epoch + 1);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test public void touchDuringAReadReachesTheService() throws Exception {
        signIn();
        // The service's activity time as the app last accepted it, which also ends the app's request.
        java.lang.reflect.Field serverAt = SessionIdle.class.getDeclaredField("serverAt"); serverAt.setAccessible(true);
        // The pulse reads the idle state once signed in; reads go out at most once per 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1_500)); Thread.sleep(5_000); shadowOf(Looper.getMainLooper()).idle();
        SupportActivity support; long touched;
        synchronized (service) {
            // Starting a screen reads the idle state; the service holds that read while the parent touches it.
            support = Robolectric.buildActivity(SupportActivity.class).setup().get();
            touched = System.currentTimeMillis(); support.onUserInteraction();
        }
        // The screen stays in front (SessionIdle holds it weakly) until the touch arrives.
        until(() -> { try { return !support.isDestroyed() && serverAt.getLong(null) >= touched; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }

    @Test public void pushTokenReachesTheService() throws Exception {
        signIn();
        ParentMessagingService push = Robolectric.setupService(ParentMessagingService.class);
        push.getSharedPreferences("mobile", 0).edit().putBoolean("push_enabled", true).apply();
        push.onNewToken("token-1");
        until(() -> service.pushTokensCount() == 1);
    }

    @Test public void liveSessionDeliversTheDeviceVideo() throws Exception {
        signIn();
        String[] state = new String[1]; String[] name = new String[1]; org.webrtc.VideoTrack[] video = new org.webrtc.VideoTrack[1];
        RtcSession session = new RtcSession(RuntimeEnvironment.getApplication(), tablet, null, new RtcSession.Listener() {
            public void status(String value) { state[0] = value; }
            public void video(String id, org.webrtc.VideoTrack track, boolean screenAudio) { video[0] = track; }
            public void stream(org.json.JSONObject stream) { name[0] = stream.optJSONObject("deviceCapabilities").optString("name"); }
            public void control(org.json.JSONObject event) {}
            public void command(String type, boolean ok, String error) {}
        });
        session.start("screen", false);
        until(() -> "connected".equals(state[0]));
        assertNotNull(video[0]); assertEquals("Tablet", name[0]);
        session.dispose();
    }

    @Test public void galleryFiltersByPeriodAndPlaysRecordingsInOrder() throws Exception {
        long now = System.currentTimeMillis(), day = 86_400_000L;
        String older = service.media("recordings", tablet, now - 3 * day, new byte[] {1});
        String newer = service.media("recordings", tablet, now, new byte[] {2});
        service.media("snapshots", tablet, now - 60_000, new byte[] {3});
        MainActivity main = signIn(); until(main, "Play");
        assertTrue(screen(main).contains("Download"));
        button(main, "Play").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/recordings/" + newer, play.getStringExtra("path"));
        assertEquals(List.of("/recordings/" + newer, "/recordings/" + older), play.getStringArrayListExtra("playlist"));
        android.widget.Spinner period = null;
        for (View view : views(main.getWindow().getDecorView())) if (view instanceof android.widget.Spinner) period = (android.widget.Spinner) view;
        period.setSelection(2); shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main).contains("Nothing here"));
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("recordingId", older);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
        until(() -> shadowOf(opened).peekNextStartedActivity() != null);
        assertEquals("/recordings/" + older, shadowOf(opened).getNextStartedActivity().getStringExtra("path"));
    }

    @Test public void galleryDownloadAsksTheServiceWithTheSessionCookie() throws Exception {
        String snapshot = service.media("snapshots", tablet, System.currentTimeMillis(), new byte[] {3});
        MainActivity main = signIn();
        button(main, "Download").performClick();
        long id = new org.json.JSONArray(main.getSharedPreferences("downloads", 0).getString("jobs", "[]")).getJSONObject(0).getLong("id");
        android.app.DownloadManager.Request request = shadowOf(main.getSystemService(android.app.DownloadManager.class)).getRequest(id);
        String address = shadowOf(request).getUri().toString();
        assertEquals(service.address() + "/snapshots/" + snapshot, address);
        String cookie = null;
        for (android.util.Pair<String, String> header : shadowOf(request).getRequestHeaders()) if (header.first.equals("Cookie")) cookie = header.second;
        java.net.HttpURLConnection fetch = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        fetch.setRequestProperty("Cookie", cookie);
        try (java.io.InputStream in = fetch.getInputStream()) { assertEquals(3, in.read()); }
    }

    @Test public void playerResumesTheAccountPositionAndRepairsTiming() throws Exception {
        // Twenty seconds of silence as 8 kHz mono 16-bit WAV.
        int samples = 8000 * 20; java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        String recording = service.media("recordings", tablet, System.currentTimeMillis(), wav.array());
        signIn();
        // Another phone of the account stopped at 0:12.
        Api.call("workspace-tools-progress", Api.json("id", recording).put("position", 12.0).put("duration", 20.0), "");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecordingPlayerActivity.class).putExtra("path", "/recordings/" + recording);
        ActivityController<RecordingPlayerActivity> controller = Robolectric.buildActivity(RecordingPlayerActivity.class, open).setup();
        RecordingPlayerActivity player = controller.get();
        android.app.AlertDialog resume = dialog();
        assertEquals("00:12", shadowOf(resume).getMessage().toString());
        resume.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        button(player, "Repair recording timing").performClick(); confirm();
        until(player, "Timing copy ready; original unchanged.");
        assertTrue(PlaybackMemory.indexed("/recordings/" + recording));
        controller.pause().stop().destroy();
    }

    @Test public void pushSwitchIsRemembered() throws Exception {
        MainActivity main = signIn();
        for (View view : views(main.getWindow().getDecorView())) if (view instanceof android.widget.Switch) ((android.widget.Switch) view).setChecked(true);
        assertTrue(main.getSharedPreferences("mobile", 0).getBoolean("push_enabled", false));
        until(main, "The push service is unavailable");
    }

    @Test public void liveTileOpensAFloatingPaneThatCloses() throws Exception {
        MainActivity main = signIn();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        button(main, "Live screen").performClick();
        Intent open = shadowOf(main).getNextStartedService();
        android.view.WindowManager windows = main.getSystemService(android.view.WindowManager.class);
        List<View> before = new ArrayList<>(windows(windows));
        FloatingStreamsService floating = Robolectric.buildService(FloatingStreamsService.class, open).create().startCommand(0, 1).get();
        List<View> panes = new ArrayList<>(windows(windows)); panes.removeAll(before);
        assertEquals(1, panes.size());
        until(() -> text(panes.get(0)).contains("Connected, waiting for video…") && text(panes.get(0)).contains("Tablet"));
        for (View view : views(panes.get(0))) if (view instanceof Button && ((Button) view).getText().toString().equals("×")) view.performClick();
        assertEquals(before, windows(windows));
        assertTrue(shadowOf(floating).isStoppedBySelf());
    }

    static List<View> windows(android.view.WindowManager windows) {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
    }

    static String text(View root) {
        StringBuilder text = new StringBuilder();
        for (View view : views(root)) if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    @Test public void launcherOpensTheWebAddress() {
        Activity launcher = Robolectric.buildActivity(PushLauncherActivity.class).setup().get();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://device-home.example/", view.getDataString());
        assertTrue(launcher.isFinishing());
    }
}
