/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.localization;

public class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    /** "en-US", or "en" without a country. */
    public String getLocalizationCode() {
        return countryCode == null || countryCode.isEmpty() ? languageCode : languageCode + "-" + countryCode;
    }
}
