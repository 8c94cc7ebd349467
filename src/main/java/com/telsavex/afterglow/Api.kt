/*
 * Answers WebView requests: handle maps each /api/ path to a JSON result from Browse, Yt, Media,
 * Lyrics, SongArt, Update, Colors or Store, and respond wraps it as an uncached JSON response. An
 * exception from any handler becomes a 502 whose message comes from say. file serves downloaded
 * media from mediaDir, either whole or as one requested byte range.
 */
package com.telsavex.afterglow

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.UnknownHostException
import org.json.JSONObject
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

object Api {
    const val HOST = "appassets.androidplatform.net"

    fun handle(ctx: Context, u: Uri): WebResourceResponse {
        // A missing parameter reads as "", so a missing duration goes through toLongOrNull to null
        // and then to 0.
        fun p(k: String) = u.getQueryParameter(k) ?: ""
        // Entries that do not match Track.ID are dropped before they reach Yt.warm or
        // Media.status.
        fun ids() = p("ids").split(',').filter { Track.ID.matches(it) }
        val body: Any? = try {
            // A null path or one without a known name falls to else; its return leaves the try
            // directly as a 404, not a 502.
            when (u.path?.removePrefix("/api/")) {
                "search" -> Browse.search(p("q").take(200), p("source") == "music")
                "artist" -> Browse.artist(p("url"))
                "album" -> Browse.album(p("url"))
                "trending" -> Browse.trending()
                "warm" -> { Yt.warm(ids()); JSONObject().put("ok", true) }
                "saved" -> Media.status(ctx, ids())
                "lyrics" -> Lyrics.get(ctx, p("id"), p("title"), p("artist"), p("duration").toLongOrNull() ?: 0)
                "radio" -> JSONObject().put("songs",
                        Yt.radio(p("id"), p("exclude").split(',').filter(String::isNotBlank).toSet()).json())
                "songart" -> if (p("id").isEmpty()) SongArt.list(ctx)
                             else SongArt.find(ctx, p("id"), p("title"), p("artist"), p("duration").toLongOrNull() ?: 0)
                "update" -> Update.check()
                "colors" -> Colors.of(p("u"))
                "library" -> JSONObject(Store.read(ctx, "library.json") ?: "{}")
                else -> return respond(404, JSONObject().put("error", "Not found"))
            }
        } catch (e: Exception) {
            // Only Exception subclasses are caught here; the client gets say's sentence, not the
            // exception text.
            return respond(502, JSONObject().put("error", say(e)))
        }
        return respond(200, body!!)
    }

    // A human sentence, not a YouTube exception. Walks the cause chain.
    fun say(e: Throwable): String {
        var c: Throwable? = e
        while (c != null) {
            when (c) {
                is UnknownHostException -> return "No internet connection."
                is ReCaptchaException ->
                    return "YouTube wants a check first. Try again in a few minutes."
                is ContentNotAvailableException ->
                    return "This isn't available."
            }
            c = c.cause
        }
        // Only the outermost exception is checked for IOException; causes were matched above only
        // against the three specific types.
        return when (e) {
            is IOException -> "YouTube could not be reached. Try again."
            else -> "Something went wrong. Try again."
        }
    }

    private fun respond(code: Int, o: Any): WebResourceResponse {
        val bytes = o.toString().toByteArray(Charsets.UTF_8)
        // Every code other than 200 and 404 gets the Bad Gateway label, which fits the 502 that
        // handle passes.
        val status = when (code) { 200 -> "OK"; 404 -> "Not Found"; else -> "Bad Gateway" }
        return WebResourceResponse("application/json", "utf-8", code, status,
                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(bytes))
    }

    // ── downloaded media ───────────────────────────────────────────────────
    fun mediaDir(c: Context) = File(c.filesDir, "media").apply { mkdirs() }

    /**
     * Keys are lowercase, matching the lowercase-only extension the name check accepts; an unknown
     * extension falls back to application/octet-stream.
     */
    private val TYPES = mapOf(
            "jpg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "mp4" to "video/mp4", "webm" to "video/webm",
            "m4v" to "video/mp4",
            "mov" to "video/quicktime")

    // Serves downloaded media from the files directory, honouring Range requests.
    fun file(ctx: Context, req: WebResourceRequest): WebResourceResponse {
        val name = req.url.lastPathSegment ?: ""
        val f = File(mediaDir(ctx), name)
        // Bytes only leave for names that look like ours. Never path
        // components, never anything outside the downloads directory.
        if (!name.matches(Regex("[\\w-]{6,64}\\.[a-z0-9]{2,5}")) || !f.isFile) {
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        val type = TYPES[name.substringAfterLast('.')] ?: "application/octet-stream"
        val len = f.length()
        // The header name is matched case-insensitively.
        val range = req.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
        // Only the first bytes=start-end pair is used, and either number may be empty. Example:
        // length 1000 and "bytes=200-" give start 200 and end 999.
        val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        // With no usable Range header, or an empty file, the whole file is sent with 200.
        if (m == null || len <= 0) {
            return WebResourceResponse(type, null, 200, "OK", mapOf(
                    "Content-Length" to len.toString(), "Accept-Ranges" to "bytes",
                    "Cache-Control" to "max-age=31536000"), f.inputStream())
        }
        val start = m.groupValues[1].toLongOrNull() ?: 0L
        // end is clamped to the last byte, so "bytes=0-5000" on a 1000-byte file serves 0-999.
        val end = (m.groupValues[2].toLongOrNull() ?: (len - 1)).coerceAtMost(len - 1)
        // A start past the clamped end, such as 1200 on a 1000-byte file, gets the whole file with
        // 200 instead of a range.
        if (start > end) return WebResourceResponse(type, null, 200, "OK", mapOf(
                "Content-Length" to len.toString(), "Accept-Ranges" to "bytes",
                "Cache-Control" to "max-age=31536000"), f.inputStream())
        val want = end - start + 1
        // The file stays open until the WebView closes the capped stream.
        val raf = RandomAccessFile(f, "r").apply { seek(start) }
        // Limit what is read to the requested range.
        val capped = object : InputStream() {
            // left counts the bytes still owed, so reading stops exactly after end even though the
            // file goes on.
            var left = want
            override fun read(): Int {
                if (left <= 0) return -1
                val b = raf.read(); if (b >= 0) left--; return b
            }
            override fun read(b: ByteArray, off: Int, n: Int): Int {
                if (left <= 0) return -1
                // The request is cut to the remaining count; the result fits in Int because it
                // never exceeds n.
                val r = raf.read(b, off, minOf(n.toLong(), left).toInt())
                if (r > 0) left -= r
                return r
            }
            override fun close() = raf.close()
        }
        return WebResourceResponse(type, null, 206, "Partial Content", mapOf(
                "Content-Range" to "bytes $start-$end/$len", "Content-Length" to want.toString(),
                "Accept-Ranges" to "bytes", "Cache-Control" to "max-age=31536000"), capped)
    }
}
