// Stand-in for the AndroidX library androidx.activity (ActivityResultContracts).
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Ready-made contracts. */
public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    /** The system document picker; the input is the accepted MIME types, the result the chosen Uri or null. */
    public static class OpenDocument extends ActivityResultContract<String[], Uri> {
        public OpenDocument() {}

        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, input)
                    .setType("*/*");
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            if (resultCode != Activity.RESULT_OK || intent == null) return null;
            return intent.getData();
        }
    }
}
