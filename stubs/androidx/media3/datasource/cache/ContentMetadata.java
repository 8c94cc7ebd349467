/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;

public interface ContentMetadata {
    String KEY_CONTENT_LENGTH = "exo_len";

    long get(String name, long defaultValue);

    static long getContentLength(ContentMetadata contentMetadata) {
        return contentMetadata.get(KEY_CONTENT_LENGTH, C.LENGTH_UNSET);
    }
}
