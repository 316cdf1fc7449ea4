/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents { void onFirstFrameRendered(); void onFrameResolutionChanged(int width, int height, int rotation); }
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
