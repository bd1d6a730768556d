// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) { this(uri, Collections.emptyMap()); }

    private DataSpec(Uri uri, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        // Stores the map itself, mutable after merging, whereas media3 keeps an unmodifiable copy.
        this.httpRequestHeaders = httpRequestHeaders;
    }

    public DataSpec withAdditionalHeaders(Map<String, String> headers) {
        Map<String, String> all = new HashMap<>(httpRequestHeaders);
        all.putAll(headers);
        return new DataSpec(uri, all);
    }
}
