/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each frame it gets to its sinks while enabled. */
public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    VideoTrack(String id) { super(id); }
    public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
    void deliver(VideoFrame frame) { if (enabled()) for (VideoSink sink : sinks) sink.onFrame(frame); }
}
