/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a receive-only offer from the constraints and, from a remote answer, creates one track for
 * every sending media section that names its stream and track in an a=msid line, then reports the
 * connection as connected, or as failed when the answer sends nothing. No transport is opened.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public interface Observer {
        void onConnectionChange(PeerConnectionState state);
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }
    public static class IceServer {
        public final List<String> urls; public final String username, password;
        private IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls; private String username = "", password = "";
            private Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String value) { username = value; return this; }
            public Builder setPassword(String value) { password = value; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private SessionDescription local, remote;
    private boolean closed;

    /**
     * The configuration is ignored in this stub, while the WebRTC library uses its ICE servers to
     * gather candidates.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) { this.observer = observer; }

    public void createOffer(SdpObserver done, MediaConstraints constraints) {
        // The library's offer also carries ICE credentials, fingerprints and codec lists; this
        // stub writes only a bare receive-only section for each constraint set to true.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            String kind = pair.getKey().equals("OfferToReceiveAudio") ? "audio" : pair.getKey().equals("OfferToReceiveVideo") ? "video" : null;
            if (kind == null || !pair.getValue().equals("true")) continue;
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("audio") ? "111" : "96")
                .append("\r\na=mid:").append(mid++).append("\r\na=recvonly\r\n");
        }
        if (mid == 0) done.onCreateFailure("Nothing to receive");
        else done.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver done, SessionDescription description) {
        if (closed) { done.onSetFailure("Closed"); return; }
        local = description; done.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver done, SessionDescription description) {
        if (closed || local == null) { done.onSetFailure(closed ? "Closed" : "No local description"); return; }
        // Observers are called synchronously on the caller's thread here, whereas the library
        // calls them on its signaling thread.
        remote = description; done.onSetSuccess();
        List<String[]> tracks = new ArrayList<>(); String kind = null; boolean sending = false; String[] msid = null;
        for (String line : (description.description + "\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null && sending && msid != null) tracks.add(new String[] {kind, msid[0], msid[1]});
                kind = line.substring(2).split(" ")[0]; sending = false; msid = null;
            } else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) sending = true;
            else if (line.startsWith("a=msid:") && line.split(" ").length == 2) msid = line.substring(7).split(" ");
        }
        for (String[] track : tracks) {
            MediaStreamTrack made = track[0].equals("video") ? new VideoTrack(track[2]) : new AudioTrack(track[2]);
            observer.onAddTrack(new RtpReceiver(made), new MediaStream[] {new MediaStream(track[1])});
        }
        // The library reaches connected only after ICE and DTLS succeed, passing through
        // connecting; this stub reports the state at once.
        observer.onConnectionChange(tracks.isEmpty() ? PeerConnectionState.FAILED : PeerConnectionState.CONNECTED);
    }

    public void close() { closed = true; }
    public void dispose() { closed = true; }
}
