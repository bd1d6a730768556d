// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;

/** Opens the data that a DataSpec names; the caller closes the stream. */
public interface DataSource {
    /**
     * media3's open returns a length, and bytes come through read().
     */
    InputStream open(DataSpec dataSpec) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
