/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor.exceptions;

/** Unknown or removed content: the site answered 404. */
public class ContentNotAvailableException extends ExtractionException {
    public ContentNotAvailableException(String message) {
        super(message);
    }
}
