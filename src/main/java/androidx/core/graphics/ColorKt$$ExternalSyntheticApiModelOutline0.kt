/*
 * Wraps single platform calls (a cast, a dispatcher lookup, three constructors and a field
 * assignment) in static overloads of one name, chosen by argument types.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.ImageDecoder
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(o: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // A null argument returns null because the target type is nullable; a non-null object of
        // another type throws ClassCastException.
        return o as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun m(intent: Intent?): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun m(context: Context, s: String, bundle: Bundle?): MediaSession {
        return MediaSession(context, s, bundle)
    }

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Mutates the caller's params object in place and returns nothing.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(context: Context, s: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, s)
    }
}
