/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads a kept resource from the cache, else reads upstream and keeps what it read once it is whole. */
public final class CacheDataSource implements DataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private final Cache cache;
    private final DataSource upstream;
    private final CacheKeyFactory keys;
    private final int flags;
    private InputStream kept;
    private OutputStream out;
    private File part;
    private String key;

    private CacheDataSource(Cache cache, DataSource upstream, CacheKeyFactory keys, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.keys = keys;
        this.flags = flags;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        key = keys.buildCacheKey(dataSpec);
        File f = cache.getFile(key);
        if (f != null) {
            try {
                kept = new FileInputStream(f);
                return f.length();
            } catch (IOException e) {
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0 || upstream == null) throw e;
            }
        }
        if (upstream == null) throw new IOException("Not cached: " + key);
        long length = upstream.open(dataSpec);
        part = cache.startFile(key, length);
        out = new FileOutputStream(part);
        return length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (kept != null) {
            int n = kept.read(buffer, offset, length);
            return n < 0 ? C.RESULT_END_OF_INPUT : n;
        }
        int n = upstream.read(buffer, offset, length);
        // Nothing is kept until end of input, and then only as one whole file, where Media3 keeps
        // each span as it is written.
        if (n == C.RESULT_END_OF_INPUT) {
            if (out != null) {
                out.close();
                out = null;
                cache.commitFile(key, part);
                part = null;
            }
        } else if (out != null) {
            out.write(buffer, offset, n);
        }
        return n;
    }

    @Override public void close() throws IOException {
        if (kept != null) kept.close();
        if (out != null) {
            out.close();
            // A read closed early drops everything it wrote here, where Media3 keeps the spans
            // already written.
            part.delete();
        }
        kept = null;
        out = null;
        part = null;
        if (upstream != null) upstream.close();
    }

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory upstreamFactory;
        private CacheKeyFactory cacheKeyFactory = spec -> spec.key != null ? spec.key : spec.uri.toString();
        private int flags;

        public Factory setCache(Cache cache) { this.cache = cache; return this; }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamFactory) { this.upstreamFactory = upstreamFactory; return this; }

        public Factory setCacheKeyFactory(CacheKeyFactory cacheKeyFactory) { this.cacheKeyFactory = cacheKeyFactory; return this; }

        public Factory setFlags(int flags) { this.flags = flags; return this; }

        @Override public CacheDataSource createDataSource() {
            return new CacheDataSource(cache, upstreamFactory == null ? null : upstreamFactory.createDataSource(), cacheKeyFactory, flags);
        }
    }
}
