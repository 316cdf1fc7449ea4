/*
 * One live stream from a device. start fetches the ICE servers, sends a receive-only offer to the
 * device through a "device-command", and applies the device's answer; the tracks it brings go to
 * the listener. A failed attempt is retried while PerformancePolicy.reconnect allows. Every
 * listener call comes from a worker thread and stops once dispose has run.
 */
package org.ixrotia.mobile;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;

final class RtcSession {
    interface Listener {
        void status(String value);
        void video(String id, VideoTrack track, boolean screenAudio);
        void stream(JSONObject stream);
        void control(JSONObject event);
        void command(String type, boolean ok, String error);
    }

    private final Context context; private final String deviceId; private final Listener listener;
    private final List<AudioTrack> audio = new ArrayList<>();
    private PeerConnectionFactory factory; private PeerConnection connection;
    private volatile boolean disposed, muted; private boolean deviceAudio; private int attempt;
    private String kind, offeredId, videoId;

    RtcSession(Context context, String deviceId, EglBase.Context egl, Listener listener) {
        this.context = context.getApplicationContext(); this.deviceId = deviceId; this.listener = listener;
    }

    synchronized void mute(boolean value) { muted = value; audio(); }

    void start(String kind, boolean deviceAudio) {
        synchronized (this) { this.kind = kind; this.deviceAudio = deviceAudio; attempt = 0; }
        Api.IO.execute(this::connect);
    }

    synchronized void dispose() {
        disposed = true; audio.clear();
        if (connection != null) connection.dispose(); if (factory != null) factory.dispose();
        connection = null; factory = null;
    }

    private synchronized void audio() {
        // Device audio is heard only while unmuted and, once a video track is live, only where
        // LiveControlState allows it next to that track.
        for (AudioTrack track : audio)
            track.setEnabled(!muted && (videoId == null || LiveControlState.enableAudio(deviceAudio, offeredId, videoId)));
    }

    private void connect() {
        if (disposed) return; listener.status("pending");
        try {
            JSONArray servers = Api.call("ice", null, deviceId).optJSONArray("iceServers");
            List<PeerConnection.IceServer> ice = new ArrayList<>();
            for (int i = 0; servers != null && i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i); JSONArray urls = server.getJSONArray("urls"); List<String> list = new ArrayList<>();
                for (int u = 0; u < urls.length(); u++) list.add(urls.getString(u));
                ice.add(PeerConnection.IceServer.builder(list).setUsername(server.optString("username")).setPassword(server.optString("credential")).createIceServer());
            }
            PeerConnection peer;
            synchronized (this) {
                if (disposed) return;
                if (connection != null) connection.dispose();
                if (factory == null) factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                audio.clear(); videoId = null;
                peer = connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(ice), observer());
            }
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            SessionDescription[] offer = new SessionDescription[1]; String[] error = new String[1];
            peer.createOffer(sdp(description -> offer[0] = description, error), constraints);
            if (offer[0] == null) throw new IllegalStateException(error[0]);
            peer.setLocalDescription(sdp(null, error), offer[0]);
            JSONObject reply = Api.call("device-command", new JSONObject().put("kind", "live-offer").put("deviceId", deviceId)
                .put("stream", kind).put("deviceAudio", deviceAudio).put("sdp", offer[0].description), deviceId);
            if (disposed) return;
            listener.command("live-offer", true, null);
            synchronized (this) { offeredId = reply.optString("audioId", null); }
            if (reply.optJSONObject("stream") != null) listener.stream(reply.getJSONObject("stream"));
            if (reply.optJSONObject("control") != null) listener.control(reply.getJSONObject("control"));
            if (reply.optString("state").equals("stopped")) { listener.status("stopped"); return; }
            peer.setRemoteDescription(sdp(null, error), new SessionDescription(SessionDescription.Type.ANSWER, reply.getString("sdp")));
            if (error[0] != null) throw new IllegalStateException(error[0]);
        } catch (Exception failure) {
            if (disposed) return;
            listener.command("live-offer", false, Api.error(context, failure));
            failed("failed");
        }
    }

    private void failed(String state) {
        boolean again;
        synchronized (this) { again = !disposed && PerformancePolicy.reconnect(state, attempt); if (again) attempt++; }
        if (again) Api.IO.execute(this::connect); else if (!disposed) listener.status(state);
    }

    private PeerConnection.Observer observer() {
        return new PeerConnection.Observer() {
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                if (disposed) return;
                if (state == PeerConnection.PeerConnectionState.CONNECTED) { synchronized (RtcSession.this) { attempt = 0; } listener.status("connected"); }
                else if (state == PeerConnection.PeerConnectionState.FAILED) failed("failed");
                else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) listener.status("disconnected");
            }
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                if (disposed) return;
                if (receiver.track() instanceof AudioTrack) { synchronized (RtcSession.this) { audio.add((AudioTrack) receiver.track()); } audio(); }
                else if (receiver.track() instanceof VideoTrack) {
                    VideoTrack track = (VideoTrack) receiver.track();
                    synchronized (RtcSession.this) { videoId = track.id(); } audio();
                    listener.video(track.id(), track, streams.length > 0 && streams[0].getId().equals("screen-audio"));
                }
            }
        };
    }

    private interface Created { void set(SessionDescription description); }

    private static SdpObserver sdp(Created created, String[] error) {
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { created.set(description); }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String message) { error[0] = message; }
            @Override public void onSetFailure(String message) { error[0] = message; }
        };
    }
}
