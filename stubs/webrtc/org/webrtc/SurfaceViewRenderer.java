/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Keeps the frame size and tells its events about the first frame; it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private int width, height, rotation;
    private boolean first = true;
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context context, RendererCommon.RendererEvents events) { this.events = events; }
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void clearImage() { first = true; }
    public void release() { events = null; }
    @Override public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents target = events; if (target == null) return;
        if (first) { first = false; target.onFirstFrameRendered(); }
        if (frame.getRotatedWidth() != width || frame.getRotatedHeight() != height || frame.getRotation() != rotation) {
            width = frame.getRotatedWidth(); height = frame.getRotatedHeight(); rotation = frame.getRotation();
            target.onFrameResolutionChanged(width, height, rotation);
        }
    }
}
