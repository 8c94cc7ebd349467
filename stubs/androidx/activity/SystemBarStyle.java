// Stand-in for the AndroidX library androidx.activity (SystemBarStyle).
package androidx.activity;

/** The colour painted behind a system bar when drawing edge to edge. */
public final class SystemBarStyle {

    private final int scrim;
    private final boolean darkContent;

    private SystemBarStyle(int scrim, boolean darkContent) {
        this.scrim = scrim;
        this.darkContent = darkContent;
    }

    /** A bar with light icons over the given scrim colour. */
    public static SystemBarStyle dark(int scrim) {
        return new SystemBarStyle(scrim, false);
    }

    public int getScrim() {
        return scrim;
    }

    /** Whether the bar's icons should be dark (false for {@link #dark}). */
    public boolean isDarkContent() {
        return darkContent;
    }
}
