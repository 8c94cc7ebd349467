/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

/** The (stand-in) YouTube service. */
public class StreamingService {
    private final LinkHandlerFactory streamLH = new LinkHandlerFactory();
    private final SearchQueryHandlerFactory searchQH = new SearchQueryHandlerFactory();
    private final KioskList kiosks = new KioskList();

    public LinkHandlerFactory getStreamLHFactory() {
        return streamLH;
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return searchQH;
    }

    public KioskList getKioskList() {
        return kiosks;
    }
}
