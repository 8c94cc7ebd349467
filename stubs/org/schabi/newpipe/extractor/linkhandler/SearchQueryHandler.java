/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/** A search: the query is the id. */
public class SearchQueryHandler extends ListLinkHandler {
    public SearchQueryHandler(String query, List<String> contentFilters) {
        super(query, contentFilters);
    }
}
