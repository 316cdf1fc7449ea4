/*
 * Wraps a WebRTC surface renderer so it fills this frame layout, draws video scaled to fit over a
 * fixed background colour, and records when each frame arrives.
 */
package org.ixrotia.mobile;

import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

final class VideoSurface extends FrameLayout {
    final SurfaceViewRenderer renderer;
    /**
     * Elapsed-realtime milliseconds of the latest frame; volatile because the frame-delivering
     * thread writes it while other code may read it.
     */
    volatile long lastFrameAt;

    VideoSurface(Context context, EglBase.Context egl, RendererCommon.RendererEvents events) {
        super(context);
        setBackgroundColor(0xFF302844);
        renderer = new SurfaceViewRenderer(context) {
            @Override
            public void onFrame(VideoFrame frame) {
                lastFrameAt = SystemClock.elapsedRealtime();
                super.onFrame(frame);
            }
        };
        renderer.init(egl, events);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
