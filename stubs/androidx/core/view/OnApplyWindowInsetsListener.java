// Stand-in for the AndroidX library androidx.core (view.OnApplyWindowInsetsListener).
package androidx.core.view;

import android.view.View;

/** Receives a view's window insets, wrapped. */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
