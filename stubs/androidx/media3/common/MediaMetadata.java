/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

/**
 * Unlike Media3, this class has no equals or hashCode, so two instances with identical fields
 * compare unequal.
 */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence artist;
    public final Uri artworkUri;
    public final Bundle extras;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        artworkUri = b.artworkUri;
        extras = b.extras;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private Uri artworkUri;
        private Bundle extras;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }

        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }

        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
