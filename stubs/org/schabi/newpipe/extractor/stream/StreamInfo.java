/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamInfo {
    private final List<InfoItem> relatedItems;
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo(JSONObject o) {
        relatedItems = InfoItem.list(o.optJSONArray("related"));
        JSONArray a = o.optJSONArray("audio");
        // Only related items and audio streams are read; the real StreamInfo also gives video
        // streams, title, uploader and more.
        for (int i = 0; a != null && i < a.length(); i++) audioStreams.add(new AudioStream(a.optJSONObject(i)));
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        return new StreamInfo(NewPipe.get(NewPipe.API + "stream?v=" + service.getStreamLHFactory().getId(url)));
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
