/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.exceptions;

/** The site asks for a captcha (the app's downloader reports HTTP 429 so). */
public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String message, String url) {
        super(message);
    }
}
