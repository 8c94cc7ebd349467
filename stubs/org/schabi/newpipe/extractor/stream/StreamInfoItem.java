/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final StreamType streamType;
    private final boolean shortFormContent;
    private final long duration;
    private final String uploaderName;

    public StreamInfoItem(JSONObject o) {
        super(o);
        streamType = StreamType.valueOf(o.optString("streamType", "VIDEO_STREAM"));
        shortFormContent = o.optBoolean("short");
        duration = o.optLong("duration", -1);
        uploaderName = o.optString("uploader", null);
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public boolean isShortFormContent() {
        return shortFormContent;
    }

    /** Seconds, -1 when unknown. */
    public long getDuration() {
        return duration;
    }

    public String getUploaderName() {
        return uploaderName;
    }
}
