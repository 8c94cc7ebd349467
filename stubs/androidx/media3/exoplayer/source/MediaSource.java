/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

/** Where the player reads an item's bytes from. */
public interface MediaSource {
    interface Factory {
        DataSource.Factory getDataSourceFactory();
    }
}
