/*
 * Holds one song's metadata and converts it to and from JSON. from returns null for a null object
 * or an id that isn't exactly 11 word characters or hyphens.
 */
package com.telsavex.afterglow

import org.json.JSONObject

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val duration: Long,
    val art: String,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("artist", artist).put("duration", duration).put("art", art)

    companion object {
        val ID = Regex("[\\w-]{11}")
        fun from(o: JSONObject?): Track? {
            if (o == null) return null
            val id = o.optString("id"); if (!ID.matches(id)) return null
            // Missing fields get defaults: title "Song", empty artist, duration 0, and art from
            // Yt.art(id).
            return Track(id, o.optString("title", "Song"), o.optString("artist", ""), o.optLong("duration", 0),
                o.optString("art", Yt.art(id)))
        }
    }
}
