/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    private final long subscriberCount;
    private final boolean verified;

    public ChannelInfoItem(JSONObject o) {
        super(o);
        subscriberCount = o.optLong("subscribers", -1);
        verified = o.optBoolean("verified");
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public boolean isVerified() {
        return verified;
    }
}
