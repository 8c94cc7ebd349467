/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final String mediaId;
    public final MediaMetadata mediaMetadata;
    /** The item's address, or null once it has passed to a controller. */
    public final Uri uri;

    private MediaItem(String mediaId, Uri uri, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.uri = uri;
        this.mediaMetadata = mediaMetadata;
    }

    public Builder buildUpon() {
        Builder b = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata);
        b.uri = uri;
        return b;
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }

        public Builder setMediaMetadata(MediaMetadata m) { this.mediaMetadata = m; return this; }

        public MediaItem build() { return new MediaItem(mediaId, uri, mediaMetadata); }
    }
}
