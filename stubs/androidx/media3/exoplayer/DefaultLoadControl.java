// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    /** How far ahead of the position the stand-in counts as buffered. */
    final long maxBufferMs;

    private DefaultLoadControl(long maxBufferMs) { this.maxBufferMs = maxBufferMs; }

    public static final class Builder {
        private long maxBufferMs = 50_000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs,
                                            int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            // Keeps only the max and checks nothing; media3 uses all four and rejects, for
            // example, a max below the min.
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(maxBufferMs); }
    }
}
