// Stand-in for the AndroidX library androidx.activity (SystemBarStyle).
package androidx.activity;

/** The colour painted behind a system bar when drawing edge to edge. */
public final class SystemBarStyle {

    private final int scrim;

    private SystemBarStyle(int scrim) {
        this.scrim = scrim;
    }

    /** A bar with light icons over the given scrim colour. */
    public static SystemBarStyle dark(int scrim) {
        return new SystemBarStyle(scrim);
    }

    public int getScrim() {
        return scrim;
    }
}
