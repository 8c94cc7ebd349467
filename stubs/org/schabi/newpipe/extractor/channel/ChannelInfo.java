/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

/** A channel (…/channel/ID); its tabs carry the content filter "videos", "albums" or "playlists". */
public class ChannelInfo {
    private static final Pattern ID = Pattern.compile("/channel/([\\w-]+)");
    private final String name;
    private final List<Image> avatars;
    private final List<Image> banners;
    private final long subscriberCount;
    private final String description;
    private final List<ListLinkHandler> tabs = new ArrayList<>();

    private ChannelInfo(String id, JSONObject o) {
        name = o.optString("name");
        avatars = Image.list(o.optJSONArray("avatars"));
        banners = Image.list(o.optJSONArray("banners"));
        subscriberCount = o.optLong("subscribers", -1);
        description = o.optString("description", null);
        JSONArray t = o.optJSONArray("tabs");
        for (int i = 0; t != null && i < t.length(); i++) tabs.add(new ListLinkHandler(id, List.of(t.optString(i))));
    }

    /**
     * The service argument is ignored, unlike the real extractor, which gets its channel extractor
     * from it. Only /channel/ID URLs are accepted here; handle, /c/ and /user/ URLs, which the
     * real YouTube link handler accepts, throw ExtractionException.
     */
    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        Matcher m = ID.matcher(url);
        if (!m.find()) throw new ExtractionException("Not a YouTube channel URL: " + url);
        return new ChannelInfo(m.group(1), NewPipe.get(NewPipe.API + "channel?id=" + m.group(1)));
    }

    public String getName() {
        return name;
    }

    public List<Image> getAvatars() {
        return avatars;
    }

    public List<Image> getBanners() {
        return banners;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public String getDescription() {
        return description;
    }

    public List<ListLinkHandler> getTabs() {
        return tabs;
    }
}
