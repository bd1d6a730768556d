// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

public final class TrackGroup {
    public final int type;
    private final Format[] formats;

    /**
     * media3 takes no type argument and derives the type from the formats' MIME types.
     */
    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
    }

    public int length() { return formats.length; }

    public Format getFormat(int index) { return formats[index]; }
}
