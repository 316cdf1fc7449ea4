/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    private final String id; private volatile boolean enabled = true;
    MediaStreamTrack(String id) { this.id = id; }
    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
