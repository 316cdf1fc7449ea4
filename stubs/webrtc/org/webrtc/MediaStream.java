/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class MediaStream {
    public final String id;
    MediaStream(String id) { this.id = id; }
    public String getId() { return id; }
}
