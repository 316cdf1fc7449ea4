/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public interface EglBase {
    interface Context {}
    static EglBase create() { return new EglBase() { final Context context = new Context() {}; public Context getEglBaseContext() { return context; } public void release() {} }; }
    Context getEglBaseContext();
    void release();
}
