/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/**
 * Content filters: "videos" (songs and videos), "music_songs", "music_albums", "music_artists". The
 * stand-in has no sort filters.
 */
public class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        return new SearchQueryHandler(query, List.copyOf(contentFilters));
    }
}
