/* Media stand-in: Robolectric shadows that read RIFF files in place of the platform's media decoders. */
package shadows;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaExtractor shadow, fed with the tracks of the file it is given by path or file Uri
 * when that is a RIFF file (Riff), with the selected tracks read one after another. Registered in
 * robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class FileExtractor extends ShadowMediaExtractor {
    /** Tracks selected while another is: read one after another, as Robolectric's shadow selects only one. */
    private final List<Integer> later = new ArrayList<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        Riff.feed(path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if ("file".equals(uri.getScheme())) Riff.feed(uri.toString(), uri.getPath(), DataSource.toDataSource(context, uri));
        super.setDataSource(context, uri, headers);
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (getSampleTrackIndex() == -1) super.selectTrack(index);
        else later.add(index);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int at = buffer.position();   // as on a device: the sample goes to offset, and the position stays
        buffer.position(offset);
        int n = super.readSampleData(buffer, offset);
        for (; n < 0 && !later.isEmpty(); n = super.readSampleData(buffer, offset)) {
            super.unselectTrack(getSampleTrackIndex());
            super.selectTrack(later.remove(0));
        }
        buffer.position(at);
        return n;
    }

    @Resetter
    public static void reset() {
        Riff.FED.clear();
        ShadowMediaExtractor.reset();
    }
}
