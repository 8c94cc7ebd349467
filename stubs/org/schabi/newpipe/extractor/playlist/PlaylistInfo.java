/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** An album or playlist (…?list=ID), or a video's radio mix (watch?v=ID&list=RDID). */
public class PlaylistInfo {
    private static final Pattern LIST = Pattern.compile("[?&]list=([\\w-]+)");
    private final String name;
    private final String uploaderName;
    private final List<Image> thumbnails;
    private final List<StreamInfoItem> relatedItems;

    private PlaylistInfo(JSONObject o) {
        name = o.optString("name");
        uploaderName = o.optString("uploader", null);
        thumbnails = Image.list(o.optJSONArray("thumbnails"));
        relatedItems = InfoItem.list(o.optJSONArray("items"));
    }

    /**
     * The service argument is ignored, unlike the real extractor, which gets its playlist
     * extractor from it. Only the list parameter of the URL is used.
     */
    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        Matcher m = LIST.matcher(url);
        if (!m.find()) throw new ExtractionException("Not a YouTube playlist URL: " + url);
        return new PlaylistInfo(NewPipe.get(NewPipe.API + "playlist?list=" + m.group(1)));
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }
}
