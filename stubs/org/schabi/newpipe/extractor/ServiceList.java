/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() { }
}
