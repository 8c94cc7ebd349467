/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelTabInfo {
    private final List<InfoItem> relatedItems;

    private ChannelTabInfo(List<InfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    /** The items of a tab from {@code ChannelInfo.getTabs()}. */
    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab) throws IOException, ExtractionException {
        return new ChannelTabInfo(InfoItem.list(NewPipe.get(NewPipe.API + "channel_tab?id=" + tab.getId()
                + "&tab=" + tab.getContentFilters().get(0)).optJSONArray("items")));
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
