/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import java.io.IOException;

/** Reads a whole resource through a CacheDataSource so that the cache keeps it. */
public final class CacheWriter {
    private final CacheDataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] buffer;
    private final ProgressListener progressListener;

    public CacheWriter(CacheDataSource dataSource, DataSpec dataSpec, byte[] temporaryBuffer, ProgressListener progressListener) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.buffer = temporaryBuffer != null ? temporaryBuffer : new byte[64 * 1024];
        this.progressListener = progressListener;
    }

    public void cache() throws IOException {
        try {
            long length = dataSource.open(dataSpec);
            long done = 0;
            int n;
            while ((n = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                done += n;
                if (progressListener != null) progressListener.onProgress(length, done, n);
            }
        } finally {
            dataSource.close();
        }
    }

    public interface ProgressListener {
        void onProgress(long requestLength, long bytesCached, long newBytesCached);
    }
}
