package com.telsavex.afterglow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Picks a vivid accent colour and a dark background colour from a cover image.
 * Results are kept per URL.
 */
object Colors {

    private val known = ConcurrentHashMap<String, JSONObject>()

    fun of(url : String) : JSONObject {
        known[url]?.let {return it}

        if (!url.matches(Regex("https://([a-z0-9-]+\\.)*(ytimg\\.com|googleusercontent\\.com|ggpht\\.com)/\\S*"))) throw IOException("Not a cover")
        val data = Net.client.newCall(
            Request.Builder().url(url).header("User-Agent", Net.USER_AGENT)
                .build()
        ).execute().use {
            if (!it.isSuccessful) throw IOException("No cover")
            it.body!!.bytes()
        }

        // Scaled down decoding
        val options = BitmapFactory.Options().apply {inSampleSize = 4}
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            ?: throw IOException("Not a picture")
        val w = bitmap.width
        val h = bitmap.height

        val firstRow = h / 6
        val lastRow = h - firstRow

        // Sample the middle band: sum the channels and count pixels per 4-bit colour bucket
        val votes = HashMap<Int, Int>()
        var count = 0L
        var sumR = 0L
        var sumG = 0L
        var sumB = 0L
        val stepX = Math.max(1, w / 48)
        val stepY = Math.max(1, (lastRow - firstRow) / 48)
        var y = firstRow
        while (y < lastRow) {
            var x = 0
            while (x < w) {
                val c = bitmap.getPixel(x, y)
                sumR += Color.red(c)
                sumG += Color.green(c)
                sumB += Color.blue(c)
                count++
                val bk = (Color.red(c) shr 4 shl 8) or (Color.green(c) shr 4 shl 4) or (Color.blue(c) shr 4)
                votes[bk] = (votes[bk] ?: 0) + 1
                x += stepX
            }
            y += stepY
        }
        bitmap.recycle()

        /**
         * The accent is the bucket with the best count weighted by saturation and brightness;
         * buckets that are too dark are skipped.
         */

        var accent = -1
        var bestScore = -1.0
        val hsv = FloatArray(3)
        for (entry in votes.entries) {
            val bk = entry.key
            val r = (bk shr 8 and 0xF) * 17
            val g = (bk shr 4 and 0xF) * 17
            val b = (bk and 0xF) * 17
            Color.RGBToHSV(r, g, b, hsv)
            if (hsv[2] < 0.25f) continue
            val score = entry.value * (0.2 + hsv[1]) * (0.4 + hsv[2])
            if (score > bestScore) {
                bestScore = score
                accent = Color.rgb(r, g, b)
            }
        }

        val avg = if (count > 0)
            Color.rgb((sumR / count).toInt(), (sumG / count).toInt(), (sumB / count).toInt())
        else Color.rgb(0x3C, 0x32, 0x5A)

        // Accent
        if (bestScore < 0) accent = avg
        val a = FloatArray(3)
        Color.colorToHSV(accent, a)
        a[1] = Math.min(1f, a[1] * 1.15f)
        a[2] = Math.max(a[2], 0.72f)
        val vivid = Color.HSVToColor(a)

        val d = FloatArray(3)
        Color.colorToHSV(avg, d)
        d[2] = Math.min(d[2], 0.32f)
        d[1] = Math.min(1f, d[1] * 1.2f)
        val dark = Color.HSVToColor(d)

        val result = JSONObject()
            .put("accent", hex(vivid))
            .put ("dark", hex(dark))

        if (known.size > 300) known.clear()
        known[url] = result
        return result
    }

    private fun hex(c : Int) : String =
        String.format("#%02x%02x%02x", Color.red(c), Color.green(c), Color.blue(c))
}
