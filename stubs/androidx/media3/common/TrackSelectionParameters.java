// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

import java.util.HashMap;
import java.util.Map;

public final class TrackSelectionParameters {
    /** One override per track type. */
    public final Map<Integer, TrackSelectionOverride> overrides;

    public TrackSelectionParameters(Map<Integer, TrackSelectionOverride> overrides) {
        this.overrides = overrides;
    }

    public Builder buildUpon() { return new Builder(new HashMap<>(overrides)); }

    public static final class Builder {
        private final Map<Integer, TrackSelectionOverride> overrides;

        private Builder(Map<Integer, TrackSelectionOverride> overrides) {
            this.overrides = overrides;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            // Keys overrides by track type; media3 keys them by track group, first dropping other
            // overrides of the same type.
            overrides.put(override.mediaTrackGroup.type, override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(overrides); }
    }
}
