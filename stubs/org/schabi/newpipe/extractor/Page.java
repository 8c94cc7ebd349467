/* NewPipe extractor stand-in: the part of the extractor that the app calls, read from the stand-in YouTube. */
package org.schabi.newpipe.extractor;

/** A continuation page; the stand-in answers everything on one page. */
public class Page {
}
