/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    public PlaylistInfoItem(JSONObject o) {
        super(o);
        uploaderName = o.optString("uploader", null);
        streamCount = o.optLong("count", -1);
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getStreamCount() {
        return streamCount;
    }
}
