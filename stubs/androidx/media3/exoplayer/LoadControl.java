/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.exoplayer;

/** How much of a track is read ahead; this stand-in's player reads each track whole. */
public interface LoadControl {}
