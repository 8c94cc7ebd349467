/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class AudioStream {
    private final String content;
    private final DeliveryMethod deliveryMethod;
    private final AudioTrackType audioTrackType;
    private final int bitrate;
    private final int averageBitrate;

    AudioStream(JSONObject o) {
        content = o.optString("url");
        deliveryMethod = DeliveryMethod.valueOf(o.optString("delivery"));
        audioTrackType = o.has("track") ? AudioTrackType.valueOf(o.optString("track")) : null;
        bitrate = o.optInt("bitrate");
        averageBitrate = o.optInt("averageBitrate", -1);
    }

    /** True: the content is a URL (for DASH, of the manifest). */
    public boolean isUrl() {
        return true;
    }

    public String getContent() {
        return content;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    /** Null when the stream has no track type. */
    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }

    public int getBitrate() {
        return bitrate;
    }

    /** Bits per second, 0 or -1 when unknown. */
    public int getAverageBitrate() {
        return averageBitrate;
    }
}
