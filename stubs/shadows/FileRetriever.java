/* Media stand-in: Robolectric shadows that read RIFF files in place of the platform's media decoders. */
package shadows;

import android.media.MediaMetadataRetriever;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Robolectric's MediaMetadataRetriever shadow, fed from the file it is given by path when that is a
 * RIFF file (Riff): its duration, title and artist, and its frames, one a second. Registered in
 * robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class FileRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        Riff.feed(path);
        super.setDataSource(path);
    }

    @Resetter
    public static void reset() {
        Riff.FED.clear();
        ShadowMediaMetadataRetriever.reset();
    }
}
