/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

/** The queue's play order: items in list order, or in a shuffled order. */
public abstract class Timeline {
    public abstract int getWindowCount();

    public abstract int getFirstWindowIndex(boolean shuffleModeEnabled);

    public abstract int getLastWindowIndex(boolean shuffleModeEnabled);

    /** The index after windowIndex in play order, or the index before it when step is -1. */
    protected abstract int step(int windowIndex, int step, boolean shuffleModeEnabled);

    public final boolean isEmpty() { return getWindowCount() == 0; }

    public final int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        return move(windowIndex, 1, repeatMode, shuffleModeEnabled);
    }

    public final int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        return move(windowIndex, -1, repeatMode, shuffleModeEnabled);
    }

    private int move(int windowIndex, int step, int repeatMode, boolean shuffle) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        int edge = step > 0 ? getLastWindowIndex(shuffle) : getFirstWindowIndex(shuffle);
        if (windowIndex != edge) return step(windowIndex, step, shuffle);
        if (repeatMode == Player.REPEAT_MODE_ALL) return step > 0 ? getFirstWindowIndex(shuffle) : getLastWindowIndex(shuffle);
        return C.INDEX_UNSET;
    }
}
