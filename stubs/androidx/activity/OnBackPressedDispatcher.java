// Stand-in for the AndroidX library androidx.activity (OnBackPressedDispatcher).
package androidx.activity;

import java.util.ArrayList;

/** Hands a back press to the most recently added enabled callback, else to a fallback. */
public final class OnBackPressedDispatcher {

    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The owner is accepted for signature compatibility; callbacks stay until the activity goes. */
    public void addCallback(Object owner, OnBackPressedCallback onBackPressedCallback) {
        callbacks.add(onBackPressedCallback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback cb = callbacks.get(i);
            if (cb.isEnabled()) {
                cb.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
