/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** A search/list entry: a stream, a channel or a playlist. */
public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(JSONObject o) {
        url = o.optString("url");
        name = o.optString("name");
        thumbnails = Image.list(o.optJSONArray("thumbnails"));
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    /** The items of a JSON "items" array, each made by its "type" (stream, channel or playlist). */
    @SuppressWarnings("unchecked")
    public static <T extends InfoItem> List<T> list(JSONArray a) {
        List<T> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            String type = o.optString("type");
            out.add((T) (type.equals("channel") ? new ChannelInfoItem(o)
                    : type.equals("playlist") ? new PlaylistInfoItem(o) : new StreamInfoItem(o)));
        }
        return out;
    }
}
