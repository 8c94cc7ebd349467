/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.common.C;
import java.io.IOException;
import java.io.InputStream;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Fetches http and https URIs with OkHttp. */
public final class OkHttpDataSource implements DataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private Response response;
    private InputStream in;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        Request.Builder b = new Request.Builder().url(dataSpec.uri.toString());
        if (userAgent != null) b.header("User-Agent", userAgent);
        Response r = callFactory.newCall(b.build()).execute();
        if (!r.isSuccessful() || r.body() == null) {
            r.close();
            // Media3 throws HttpDataSource.InvalidResponseCodeException with the code and headers,
            // but here it is a plain IOException carrying only the code in its message.
            throw new IOException("Response code: " + r.code());
        }
        response = r;
        in = r.body().byteStream();
        long length = r.body().contentLength();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (in == null) throw new IOException("Not open");
        int n = in.read(buffer, offset, length);
        return n < 0 ? C.RESULT_END_OF_INPUT : n;
    }

    @Override public void close() {
        if (response != null) response.close();
        response = null;
        in = null;
    }

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        public Factory(Call.Factory callFactory) { this.callFactory = callFactory; }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        @Override public OkHttpDataSource createDataSource() { return new OkHttpDataSource(callFactory, userAgent); }
    }
}
