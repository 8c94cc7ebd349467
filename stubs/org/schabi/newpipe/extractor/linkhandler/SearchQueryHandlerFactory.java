package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/**
 * Content filters: "all", "videos" (songs and videos), "channels", "playlists" (albums and playlists),
 * "music_songs", "music_videos", "music_albums", "music_playlists", "music_artists". The stand-in has
 * no sort filters.
 */
public class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        return new SearchQueryHandler(query, List.copyOf(contentFilters));
    }
}
