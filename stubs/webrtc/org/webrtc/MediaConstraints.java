/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
        public String getKey() { return key; }
        public String getValue() { return value; }
    }
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
