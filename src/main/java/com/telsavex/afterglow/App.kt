/*
 * Sets up process-wide state at start: the NewPipe extractor gets YtDownloader and the device
 * language and country, then Yt.dataSaver and Share are initialised.
 */
package com.telsavex.afterglow

import android.app.Application
import java.util.Locale
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val loc = Locale.getDefault()
        // An empty or non-two-letter country becomes "US", and an empty language becomes "en".
        val cc = loc.country.takeIf { it.length == 2 } ?: "US"
        NewPipe.init(YtDownloader(), Localization(loc.language.ifEmpty { "en" }, cc),
                ContentCountry(cc))
        Yt.dataSaver = Prefs.dataSaver(this)
        Share.init(this)
    }
}
