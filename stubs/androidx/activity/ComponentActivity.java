// Stand-in for the AndroidX library androidx.activity (ComponentActivity), built on platform APIs.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/** A platform Activity with a back-press dispatcher and activity-result registration. */
public class ComponentActivity extends Activity {

    private final OnBackPressedDispatcher backDispatcher =
            new OnBackPressedDispatcher(new Runnable() {
                @Override @SuppressWarnings("deprecation") public void run() { ComponentActivity.super.onBackPressed(); }
            });

    /** Pending result handlers, by request code. */
    private final SparseArray<Registration<?, ?>> registrations = new SparseArray<>();
    private int nextRequestCode = 0xA100;

    public ComponentActivity() {
        super();
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    /**
     * Registration is accepted at any time, and each call takes the next request code counting up
     * from 0xA100; AndroidX instead throws IllegalStateException when a LifecycleOwner registers
     * after it has reached STARTED.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = nextRequestCode++;
        final Registration<I, O> reg = new Registration<>(contract, callback);
        registrations.put(requestCode, reg);
        return new ActivityResultLauncher<I>() {
            @Override
            @SuppressWarnings("deprecation")
            public void launch(I input) {
                Intent intent = reg.contract.createIntent(ComponentActivity.this, input);
                startActivityForResult(intent, requestCode);
            }
        };
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> reg = registrations.get(requestCode);
        if (reg != null) {
            // The result goes to the callback at once, whatever the lifecycle state; AndroidX
            // holds a result back until its LifecycleOwner is started.
            reg.deliver(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
