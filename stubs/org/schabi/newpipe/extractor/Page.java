package org.schabi.newpipe.extractor;

/** A continuation page; the stand-in answers everything on one page. */
public class Page {
}
