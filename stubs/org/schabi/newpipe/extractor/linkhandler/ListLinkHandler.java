/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/** A list to fetch: an id (channel id, search query) with content filters (tab name, search filters). */
public class ListLinkHandler {
    private final String id;
    private final List<String> contentFilters;

    public ListLinkHandler(String id, List<String> contentFilters) {
        this.id = id;
        this.contentFilters = contentFilters;
    }

    public String getId() {
        return id;
    }

    public List<String> getContentFilters() {
        return contentFilters;
    }
}
