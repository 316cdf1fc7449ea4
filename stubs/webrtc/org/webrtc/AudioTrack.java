/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack { AudioTrack(String id) { super(id); } }
