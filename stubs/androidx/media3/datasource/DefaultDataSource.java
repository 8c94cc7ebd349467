/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource;

import android.content.Context;
import androidx.media3.common.C;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads file and content URIs itself and hands every other scheme to the upstream source. */
public final class DefaultDataSource extends StreamDataSource {
    private final Context context;
    private final DataSource upstream;
    private DataSource current;

    public DefaultDataSource(Context context, DataSource upstream) {
        this.context = context;
        this.upstream = upstream;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Media3 also reads asset, data and raw resource URIs itself, but here they go to the
        // upstream source.
        if (!"file".equals(scheme) && !"content".equals(scheme)) {
            current = upstream;
            return upstream.open(dataSpec);
        }
        current = null;
        InputStream in = context.getContentResolver().openInputStream(dataSpec.uri);
        if (in == null) throw new FileNotFoundException(dataSpec.uri.toString());
        use(in);
        // The length is always unknown here, where Media3 reports it when it is known.
        return C.LENGTH_UNSET;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        return current != null ? current.read(buffer, offset, length) : super.read(buffer, offset, length);
    }

    @Override public void close() throws IOException {
        if (current != null) current.close(); else super.close();
        current = null;
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.context = context;
            this.upstreamFactory = upstreamFactory;
        }

        @Override public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, upstreamFactory.createDataSource());
        }
    }
}
