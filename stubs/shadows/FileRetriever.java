package shadows;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaMetadataRetriever shadow, fed from the file it is given by path when that is a
 * RIFF file (Riff): its duration, title and artist, and its frames, one a second. Registered in
 * robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class FileRetriever extends ShadowMediaMetadataRetriever {
    private static final Set<String> FED = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        Riff r = FED.add(path) ? Riff.read(path) : null;
        if (r != null) {
            DataSource d = DataSource.toDataSource(path);
            addMetadata(d, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(r.durationMs));
            if (r.title != null) addMetadata(d, MediaMetadataRetriever.METADATA_KEY_TITLE, r.title);
            if (r.artist != null) addMetadata(d, MediaMetadataRetriever.METADATA_KEY_ARTIST, r.artist);
            for (int s = 0; s < r.frames.size(); s++)
                addFrame(d, s * 1_000_000L, BitmapFactory.decodeByteArray(r.frames.get(s), 0, r.frames.get(s).length));
        }
        super.setDataSource(path);
    }

    @Resetter
    public static void reset() {
        FED.clear();
        ShadowMediaMetadataRetriever.reset();
    }
}
