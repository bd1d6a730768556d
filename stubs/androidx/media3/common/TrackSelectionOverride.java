// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    /**
     * media3 holds a list, trackIndices, instead of one index.
     */
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndex = trackIndex;
    }
}
