// Stand-in for the AndroidX library androidx.activity (ActivityResultCallback).
package androidx.activity.result;

/** Receives the parsed result of a launched activity. */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
