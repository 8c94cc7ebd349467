// Stand-in for the AndroidX library androidx.activity (ActivityResultLauncher).
package androidx.activity.result;

/** Starts the activity registered with a contract. */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
