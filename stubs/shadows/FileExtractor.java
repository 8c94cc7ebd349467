/* Media stand-in: Robolectric shadows that read RIFF files in place of the platform's media decoders. */
package shadows;

import android.media.MediaExtractor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Robolectric's MediaExtractor shadow, fed with the tracks of the file it is given by path when that
 * is a RIFF file (Riff). Registered in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class FileExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        Riff.feed(path);
        super.setDataSource(path);
    }

    @Resetter
    public static void reset() {
        Riff.FED.clear();
        ShadowMediaExtractor.reset();
    }
}
