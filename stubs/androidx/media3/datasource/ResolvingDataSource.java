/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource;

import java.io.IOException;

/** Rewrites each DataSpec with a Resolver before the upstream source opens it. */
public final class ResolvingDataSource implements DataSource {
    private final DataSource upstream;
    private final Resolver resolver;

    public ResolvingDataSource(DataSource upstream, Resolver resolver) {
        this.upstream = upstream;
        this.resolver = resolver;
    }

    @Override public long open(DataSpec dataSpec) throws IOException { return upstream.open(resolver.resolveDataSpec(dataSpec)); }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException { return upstream.read(buffer, offset, length); }

    @Override public void close() throws IOException { upstream.close(); }

    /**
     * Media3's Resolver also has resolveReportedUri, for the URI reported back after opening; this
     * one only rewrites the DataSpec.
     */
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstreamFactory, Resolver resolver) {
            this.upstreamFactory = upstreamFactory;
            this.resolver = resolver;
        }

        @Override public ResolvingDataSource createDataSource() {
            return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver);
        }
    }
}
