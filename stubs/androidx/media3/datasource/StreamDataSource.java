/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource;

import androidx.media3.common.C;
import java.io.IOException;
import java.io.InputStream;

/** A DataSource over an InputStream that open() supplies. */
abstract class StreamDataSource implements DataSource {
    private InputStream in;

    /** Sets the stream that read() takes bytes from. */
    protected final void use(InputStream in) { this.in = in; }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (in == null) throw new IOException("Not open");
        int n = in.read(buffer, offset, length);
        return n < 0 ? C.RESULT_END_OF_INPUT : n;
    }

    @Override public void close() throws IOException {
        InputStream i = in;
        in = null;
        if (i != null) i.close();
    }
}
