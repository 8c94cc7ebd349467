package shadows;

import android.media.MediaExtractor;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaExtractor shadow, fed with the tracks of the file it is given by path when that
 * is a RIFF file (Riff). Registered in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class FileExtractor extends ShadowMediaExtractor {
    private static final Set<String> FED = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        Riff r = FED.add(path) ? Riff.read(path) : null;
        if (r != null) {
            for (int i = 0; i < r.formats.size(); i++)
                if (r.formats.get(i) != null) addTrack(DataSource.toDataSource(path), r.formats.get(i), r.data.get(i).toByteArray());
        }
        super.setDataSource(path);
    }

    @Resetter
    public static void reset() {
        FED.clear();
        ShadowMediaExtractor.reset();
    }
}
