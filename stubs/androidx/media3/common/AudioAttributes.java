// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

/** No audio is played, so the attributes hold nothing. */
public final class AudioAttributes {
    private AudioAttributes() {}

    public static final class Builder {
        /**
         * Ignores the usage; media3's builder stores it in the built attributes.
         */
        public Builder setUsage(int usage) { return this; }

        public Builder setContentType(int contentType) { return this; }

        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
