/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** Kiosks by id: "trending_music". An unknown id fails at fetchPage. */
public class KioskList {
    public KioskExtractor<StreamInfoItem> getExtractorById(String kioskId, Page nextPage) {
        return new KioskExtractor<>(kioskId);
    }
}
