/*
 * Reads and writes user settings in the private "settings" shared preferences, each getter
 * returning its default when unset. set takes string values, treats only "true" as true, clamps
 * numbers, and ignores unknown keys or unparsable numbers.
 */
package com.telsavex.afterglow

import android.content.Context

object Prefs {
    private fun prefs(c: Context) = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
    fun autoplay(c: Context) = prefs(c).getBoolean("autoplay", true)
    fun dataSaver(c: Context) = prefs(c).getBoolean("dataSaver", false)
    fun cacheMb(c: Context) = prefs(c).getInt("cacheMb", 2048)
    fun textZoom(c: Context) = prefs(c).getInt("textZoom", 100)
    fun keepPlaying(c: Context) = prefs(c).getBoolean("keepPlaying", true)

    fun set(c: Context, key: String, value: String) {
        when (key) {
            "autoplay" -> prefs(c).edit().putBoolean("autoplay", value == "true").apply()
            "dataSaver" -> { prefs(c).edit().putBoolean("dataSaver", value == "true").apply(); Yt.dataSaver = value == "true" }
            "cacheMb" -> value.toIntOrNull()?.let { prefs(c).edit().putInt("cacheMb", it.coerceIn(100, 20480)).apply() }
            "textZoom" -> value.toIntOrNull()?.let { prefs(c).edit().putInt("textZoom", it.coerceIn(80, 150)).apply() }
            "keepPlaying" -> { prefs(c).edit().putBoolean("keepPlaying", value == "true").apply(); PlaybackService.instance?.applyFocus() }
        }
    }
}
