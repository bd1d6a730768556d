// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    /** A reply whose status is outside 2xx. */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        /**
         * Only the code is kept; media3's exception also carries the message, headers and body.
         */
        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
