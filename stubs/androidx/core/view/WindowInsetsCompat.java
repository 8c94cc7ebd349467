// Stand-in for the AndroidX library androidx.core (view.WindowInsetsCompat), built on platform APIs.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/** Wraps android.view.WindowInsets. */
public final class WindowInsetsCompat {

    /** Insets that have been fully consumed. */
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    /** The insets of the given Type bits combined. */
    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(Type.toPlatform(typeMask)));
    }

    /** Inset type bit masks; values are this class's own and mapped to the platform's. */
    public static final class Type {
        private Type() {}

        static final int STATUS_BARS = 1;
        static final int NAVIGATION_BARS = 1 << 1;
        static final int CAPTION_BAR = 1 << 2;
        static final int IME = 1 << 3;
        static final int DISPLAY_CUTOUT = 1 << 7;

        public static int systemBars() {
            return STATUS_BARS | NAVIGATION_BARS | CAPTION_BAR;
        }

        public static int displayCutout() {
            return DISPLAY_CUTOUT;
        }

        public static int ime() {
            return IME;
        }

        static int toPlatform(int typeMask) {
            int p = 0;
            if ((typeMask & STATUS_BARS) != 0) p |= WindowInsets.Type.statusBars();
            if ((typeMask & NAVIGATION_BARS) != 0) p |= WindowInsets.Type.navigationBars();
            if ((typeMask & CAPTION_BAR) != 0) p |= WindowInsets.Type.captionBar();
            if ((typeMask & IME) != 0) p |= WindowInsets.Type.ime();
            if ((typeMask & DISPLAY_CUTOUT) != 0) p |= WindowInsets.Type.displayCutout();
            return p;
        }
    }
}
