/*
 * Fetches latest.json and reports whether its android build exceeds the built-in build 8. It
 * always returns version, build and an available flag, adding latest version, download URL and
 * notes only when newer. A non-200 status throws IOException and malformed JSON throws
 * JSONException.
 */
package com.telsavex.afterglow

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** Checks the release site's latest.json for a newer Android build. */
object Update {
    private const val SITE = "https://releases.example"

    @Throws(IOException::class, JSONException::class)
    fun check(): JSONObject {
        val current = JSONObject().put("version", "1.7").put("build", 8).put("available", false)
        val r = Net.get("$SITE/latest.json")
        if (r.first != 200) throw IOException("The update site answered ${r.first}")
        val android = JSONObject(r.second).optJSONObject("android") ?: return current
        val build = android.optInt("build", 0)
        val file = android.optString("file", "")
        // The file name must be 1 to 80 word, dot or hyphen characters ending in .apk, which rules
        // out slashes in the URL.
        if (build <= 8 || !file.matches(Regex("[\\w.-]{1,80}\\.apk"))) return current
        return current.put("available", true)
            .put("latest", android.optString("version", ""))
            .put("url", "$SITE/$file")
            .put("notes", JSONObject(r.second).optJSONArray("notes"))
    }
}
