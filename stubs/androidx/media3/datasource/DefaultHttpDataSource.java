// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/** Opens each request with HttpURLConnection and follows its redirects. */
public final class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    private final Factory f;

    private DefaultHttpDataSource(Factory f) { this.f = f; }

    @Override
    public InputStream open(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(f.connectTimeoutMs);
            c.setReadTimeout(f.readTimeoutMs);
            if (f.userAgent != null) c.setRequestProperty("User-Agent", f.userAgent);
            f.defaultRequestProperties.forEach(c::setRequestProperty);
            dataSpec.httpRequestHeaders.forEach(c::setRequestProperty);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // A 3xx without Location, or one past the 20th redirect, ends here as a response-code
            // error. media3 reports these as a null redirect location or too many redirects.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                c.disconnect();
                URL next = new URL(url, location);
                boolean crossProtocol = !next.getProtocol().equals(url.getProtocol());
                if (crossProtocol && !f.allowCrossProtocolRedirects) {
                    throw new IOException("Cross-protocol redirect to " + next);
                }
                url = next;
            } else if (code < 200 || code > 299) {
                c.disconnect();
                throw new InvalidResponseCodeException(code);
            } else {
                return c.getInputStream();
            }
        }
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        private Map<String, String> defaultRequestProperties = Collections.emptyMap();

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }

        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties = properties;
            return this;
        }

        @Override
        public DataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }
}
