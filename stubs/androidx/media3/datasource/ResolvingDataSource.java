// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.datasource;

/** Passes every DataSpec through a Resolver before the upstream source opens it. */
public final class ResolvingDataSource {
    private ResolvingDataSource() {}

    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec);
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstream, Resolver resolver) {
            this.upstream = upstream;
            this.resolver = resolver;
        }

        @Override
        public DataSource createDataSource() {
            DataSource source = upstream.createDataSource();
            // The spec is resolved only on open, and media3 would return a ResolvingDataSource
            // here.
            return spec -> source.open(resolver.resolveDataSpec(spec));
        }
    }
}
