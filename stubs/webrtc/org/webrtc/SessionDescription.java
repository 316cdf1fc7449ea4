/* Stand-in for the WebRTC Android library (its native code cannot load on a JVM): only the members RtcSession and VideoSurface call. No media flows; see README. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER;
        public String canonicalForm() { return name().toLowerCase(java.util.Locale.ROOT); }
        public static Type fromCanonicalForm(String form) { return valueOf(form.toUpperCase(java.util.Locale.ROOT)); } }
    public final Type type; public final String description;
    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
