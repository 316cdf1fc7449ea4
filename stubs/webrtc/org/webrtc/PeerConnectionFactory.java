/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class PeerConnectionFactory {
    public static Builder builder() { return new Builder(); }
    public static class Builder { public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); } }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }
    public void dispose() {}
}
