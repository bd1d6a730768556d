// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {

    final class EventTime {
        public final long realtimeMs;

        /**
         * Carries only realtimeMs; media3's EventTime also holds timeline, window and position.
         */
        public EventTime(long realtimeMs) { this.realtimeMs = realtimeMs; }
    }

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                           long initializedTimestampMs,
                                           long initializationDurationMs) {}
}
