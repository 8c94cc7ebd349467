/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

public class SearchInfo {
    private final List<InfoItem> relatedItems;

    private SearchInfo(List<InfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    /** music_* filters ask YouTube Music, the others YouTube. */
    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query) throws IOException, ExtractionException {
        List<String> filters = query.getContentFilters();
        // The service argument plays no part here, unlike the real extractor, which takes its
        // search extractor from it.
        String api = filters.stream().anyMatch(f -> f.startsWith("music_")) ? NewPipe.MUSIC_API : NewPipe.API;
        return new SearchInfo(InfoItem.list(NewPipe.get(api + "search?q=" + URLEncoder.encode(query.getId(), StandardCharsets.UTF_8)
                + "&filter=" + URLEncoder.encode(String.join(",", filters), StandardCharsets.UTF_8)).optJSONArray("items")));
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
