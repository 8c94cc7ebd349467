/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Reads the 11-character video id from watch?v= URLs. */
public class LinkHandlerFactory {
    private static final Pattern ID = Pattern.compile(
            "^https?://(?:[\\w-]+\\.)*youtube\\.com/.*[?&]v=([\\w-]{11})(?![\\w-]).*");

    public String getId(String url) throws ExtractionException {
        Matcher m = ID.matcher(url);
        if (!m.matches()) throw new ExtractionException("Not a YouTube video URL: " + url);
        return m.group(1);
    }
}
