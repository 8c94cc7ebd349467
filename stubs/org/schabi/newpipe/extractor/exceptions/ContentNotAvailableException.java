package org.schabi.newpipe.extractor.exceptions;

/** Unknown or removed content: the site answered 404. */
public class ContentNotAvailableException extends ExtractionException {
    public ContentNotAvailableException(String message) {
        super(message);
    }
}
