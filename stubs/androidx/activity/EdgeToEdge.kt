// Stand-in for the AndroidX library androidx.activity (enableEdgeToEdge), built on platform APIs.
@file:JvmName("EdgeToEdge")

package androidx.activity

import android.graphics.Color

/** Lets the content draw behind the system bars and paints the bars with the styles' scrims. */
@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
) {
    val w = window
    w.setDecorFitsSystemWindows(false)
    w.statusBarColor = statusBarStyle.scrim
    w.navigationBarColor = navigationBarStyle.scrim
}
