/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource;

import java.io.IOException;

/** Reads one resource from its start: open, read until C.RESULT_END_OF_INPUT, close. */
public interface DataSource {
    /** Opens the resource and returns its length, or C.LENGTH_UNSET when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
