/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.kiosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class KioskInfo {
    private final List<StreamInfoItem> relatedItems = new ArrayList<>();

    /** The kiosk's streams (fetching the page first if fetchPage was not called). */
    public static KioskInfo getInfo(KioskExtractor<?> extractor) throws IOException, ExtractionException {
        if (extractor.items == null) extractor.fetchPage();
        KioskInfo info = new KioskInfo();
        for (InfoItem i : extractor.items) if (i instanceof StreamInfoItem) info.relatedItems.add((StreamInfoItem) i);
        return info;
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }
}
