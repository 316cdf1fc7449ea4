/*
 * Decides whether audio should be enabled for a live session.
 */
package org.ixrotia.mobile;

final class LiveControlState {
    static boolean enableAudio(boolean deviceAudioPreferred, String lastOfferedId, String liveVideoTrackId) {
        // liveVideoTrackId must be non-null; lastOfferedId may be null.
        return !deviceAudioPreferred || !liveVideoTrackId.equals(lastOfferedId);
    }
}
