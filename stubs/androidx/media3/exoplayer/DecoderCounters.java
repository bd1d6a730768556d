// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int renderedOutputBufferCount;
    /**
     * Nothing shown ever writes this, so it stays 0, while media3 counts dropped frames.
     */
    public int droppedBufferCount;

    /** The player writes the counts on the thread that reads them. */
    public synchronized void ensureUpdated() {}
}
