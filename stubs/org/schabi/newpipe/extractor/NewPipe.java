/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/**
 * Stand-in for the NewPipe extractor: every Info is read through the {@link Downloader} given to
 * {@link #init} from the stand-in YouTube's JSON API (stubs/internet/YouTube.java).
 */
public final class NewPipe {
    /** The API of the stand-in YouTube; search with music_* filters goes to {@link #MUSIC_API}. */
    public static final String API = "https://www.youtube.com/api/";
    public static final String MUSIC_API = "https://music.youtube.com/api/";
    private static Downloader downloader;
    private static Localization localization;
    private static ContentCountry country;

    private NewPipe() { }

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        country = c;
    }

    public static String countryCode() {
        return country.getCountryCode();
    }

    /** GETs a JSON answer: 404 is ContentNotAvailableException, other 4xx ExtractionException, 5xx IOException. */
    public static JSONObject get(String url) throws IOException, ExtractionException {
        if (downloader == null) throw new IllegalStateException("NewPipe.init was not called");
        Response r = downloader.execute(new Request("GET", url,
                Map.of("Accept-Language", List.of(localization.getLocalizationCode())), null));
        int code = r.responseCode();
        if (code == 404) throw new ContentNotAvailableException("Content not available: " + url);
        if (code >= 500) throw new IOException("HTTP " + code + " from " + url);
        if (code >= 400) throw new ExtractionException("HTTP " + code + " from " + url + ": " + r.responseBody());
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException | NullPointerException e) {
            throw new ExtractionException("Unreadable answer from " + url, e);
        }
    }
}
