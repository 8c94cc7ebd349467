// Stand-in for the AndroidX library androidx.core (ViewCompat), built on platform APIs.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

/** Static helpers over View. */
public final class ViewCompat {
    private ViewCompat() {}

    /** Installs the listener on the view through the platform listener; null removes it. */
    public static void setOnApplyWindowInsetsListener(View v, final OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                WindowInsetsCompat result =
                        listener.onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets));
                return result == null ? insets : result.toWindowInsets();
            }
        });
    }
}
