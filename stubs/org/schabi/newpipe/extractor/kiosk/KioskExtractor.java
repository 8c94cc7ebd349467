/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.kiosk;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class KioskExtractor<T extends InfoItem> {
    private final String id;
    List<T> items;

    KioskExtractor(String id) {
        this.id = id;
    }

    public void fetchPage() throws IOException, ExtractionException {
        items = InfoItem.list(NewPipe.get(NewPipe.API + "kiosk?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                + "&gl=" + NewPipe.countryCode()).optJSONArray("items"));
    }
}
