/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final String key;

    public DataSpec(Uri uri, String key) {
        this.uri = uri;
        this.key = key;
    }

    public DataSpec withUri(Uri uri) { return new DataSpec(uri, key); }

    public static final class Builder {
        private Uri uri;
        private String key;

        public Builder setUri(String uri) { this.uri = Uri.parse(uri); return this; }

        public Builder setKey(String key) { this.key = key; return this; }

        public DataSpec build() { return new DataSpec(uri, key); }
    }
}
