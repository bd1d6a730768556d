// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * media3 keeps the URI in localConfiguration, and its liveConfiguration is never null,
     * defaulting to an unset configuration.
     */
    public final Uri uri;
    /** Null for a stream that is not live. */
    public final LiveConfiguration liveConfiguration;

    private MediaItem(Uri uri, LiveConfiguration liveConfiguration) {
        this.uri = uri;
        this.liveConfiguration = liveConfiguration;
    }

    public static final class Builder {
        private Uri uri;
        private LiveConfiguration live;

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        /** Every stream here is HLS. */
        public Builder setMimeType(String mimeType) { return this; }

        public Builder setLiveConfiguration(LiveConfiguration live) {
            this.live = live;
            return this;
        }

        public MediaItem build() { return new MediaItem(uri, live); }
    }

    public static final class LiveConfiguration {
        /** How far behind the live edge the default position lies. */
        public final long targetOffsetMs;

        private LiveConfiguration(long targetOffsetMs) { this.targetOffsetMs = targetOffsetMs; }

        public static final class Builder {
            private long targetOffsetMs;

            public Builder setTargetOffsetMs(long ms) { targetOffsetMs = ms; return this; }

            /** The stand-in stays at the target offset. */
            public Builder setMaxOffsetMs(long ms) { return this; }

            public LiveConfiguration build() { return new LiveConfiguration(targetOffsetMs); }
        }
    }
}
