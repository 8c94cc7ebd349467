/*
 * Finds album art for a track id by searching music results and keeps every outcome, hit or miss,
 * in one JSON map loaded lazily from songart.json. The map is loaded once under a lock behind a
 * volatile field. list and find read it under that same lock, and find writes the whole map back
 * through a temp file renamed over the original.
 */
package com.telsavex.afterglow

import android.content.Context
import org.json.JSONObject
import java.io.File
import kotlin.math.abs

/** Album art found by matching a track against music search results, cached in songart.json. */
object SongArt {
    private val lock = Any()
    @Volatile private var known: JSONObject? = null

    private fun file(c: Context) = File(c.filesDir, "songart.json")

    private fun all(c: Context): JSONObject = known ?: synchronized(lock) {
        // A missing or unreadable file starts an empty map, which replaces the file on the next
        // write.
        known ?: (try { JSONObject(file(c).readText()) } catch (_: Exception) { JSONObject() }).also { known = it }
    }

    /**
     * Lowercases and turns each run of non-letter, non-digit characters into one space, e.g.
     * "Don't Stop!" becomes "don t stop".
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /** Everything resolved so far, id → real art URL; misses omitted. */
    fun list(c: Context): JSONObject {
        val art = JSONObject()
        val saved = all(c)
        synchronized(lock) {
            for (k in saved.keys()) saved.optJSONObject(k)?.optString("u")?.takeIf { u -> u.isNotEmpty() }?.let { u -> art.put(k, u) }
        }
        return JSONObject().put("art", art)
    }

    fun find(c: Context, id: String, title: String, artist: String, duration: Long): JSONObject {
        if (!Track.ID.matches(id)) return JSONObject().put("url", "")
        // Found art is kept; a miss is retried after three days.
        val saved = all(c)
        synchronized(lock) {
            val hit = saved.optJSONObject(id)
            // A stored empty "u" younger than 259,200,000 ms is returned as a miss without
            // searching again.
            if (hit != null && (hit.optString("u").isNotEmpty() || System.currentTimeMillis() - hit.optLong("at") < 259_200_000L)) return JSONObject().put("url", hit.optString("u"))
        }

        // Only the first credited artist is used, e.g. "A & B feat C" gives "A".
        val firstArtist = artist.split(",", " & ", " x ", " feat", " ft.").first().trim()
        val wt = norm(title); val wa = norm(firstArtist)
        var url = ""
        for (cand in Yt.search("$title $firstArtist".trim(), true).take(8)) {
            val ct = norm(cand.title); val ca = norm(cand.artist)
            val titleOk = ct.isNotEmpty() && wt.isNotEmpty() && (ct == wt || ct.contains(wt) || wt.contains(ct))
            val artistOk = if (wa.isNotEmpty()) ca.isNotEmpty() && (ca.contains(wa) || wa.contains(ca)) else true
            // Duration rejects a candidate only when both lengths are known and differ by more
            // than 15.
            val durOk = !(duration > 0 && cand.duration > 0 && abs(cand.duration - duration) > 15)
            // The first of up to eight candidates passing every check wins; art hosted on
            // ytimg.com is skipped.
            if (!titleOk || !artistOk || !durOk || cand.art.isEmpty() || "ytimg.com" in cand.art) continue
            url = cand.art; break
        }

        synchronized(lock) {
            saved.put(id, JSONObject().put("u", url).put("at", System.currentTimeMillis()))
            // A failed write is ignored, so the result still stays in memory for this process.
            try { val t = File(c.filesDir, "songart.json.tmp"); t.writeText(saved.toString()); t.renameTo(file(c)) } catch (_: Exception) {}
        }
        return JSONObject().put("url", url)
    }
}
