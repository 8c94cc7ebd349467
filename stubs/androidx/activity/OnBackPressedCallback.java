// Stand-in for the AndroidX library androidx.activity (OnBackPressedCallback).
package androidx.activity;

/** A back-press handler that can be switched on and off. */
public abstract class OnBackPressedCallback {

    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
