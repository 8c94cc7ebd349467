// Stand-in for the AndroidX library androidx.activity (OnBackPressedCallback).
package androidx.activity;

/** A back-press handler, enabled or not as it was made. */
public abstract class OnBackPressedCallback {

    private final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
