/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class VideoFrame {
    private final int width, height, rotation;
    public VideoFrame(int width, int height, int rotation) { this.width = width; this.height = height; this.rotation = rotation; }
    public int getRotatedWidth() { return rotation % 180 == 0 ? width : height; }
    public int getRotatedHeight() { return rotation % 180 == 0 ? height : width; }
    public int getRotation() { return rotation; }
}
