package com.telsavex.afterglow

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import internet.Internet
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lyrics, cover colours and the update check through the page's /api/ routes, against the stand-in internet. */
@RunWith(RobolectricTestRunner::class)
class LyricsArtTest {
    companion object {
        private var server: Process? = null
        @BeforeClass @JvmStatic fun up() { server = Internet.start() }
        @AfterClass @JvmStatic fun down() { Internet.stop(server) }
    }

    private val web: WebView by lazy {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        find(a.window.decorView)!!
    }

    private fun find(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    private fun get(path: String): Pair<Int, JSONObject> {
        val url = Uri.parse("https://appassets.androidplatform.net$path")
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client: WebViewClient = shadowOf(web).webViewClient
        val answer = client.shouldInterceptRequest(web, request)!!
        return answer.statusCode to JSONObject(answer.data.bufferedReader().readText())
    }

    private fun lyrics(id: String, title: String, artist: String, duration: Int) =
        get("/api/lyrics?id=$id&title=${Uri.encode(title)}&artist=${Uri.encode(artist)}&duration=$duration").second

    @Test
    fun lyricsFallThroughTheSourcesInOrder() {
        val lr = lyrics("nL1midnDrv0", "Midnight Drive", "Nova Lights", 214)
        assertEquals("LRCLIB", lr.getString("source"))
        assertEquals(12000, lr.getJSONArray("synced").getJSONArray(0).getLong(0))
        assertEquals("Musixmatch", lyrics("mR1saltWtr3", "Salt Water", "Marlow Reyes", 198).getString("source"))
        assertEquals("NetEase", lyrics("nL2neonCst1", "Neon Coast", "Nova Lights", 187).getString("source"))
        val plain = lyrics("mR2lantrn_4", "Lanterns", "Marlow Reyes", 226)
        assertTrue(plain.getString("plain").startsWith("Lanterns in the window"))
        assertTrue(!plain.has("synced"))
        val none = lyrics("pT2foldLn-7", "Fold Lines", "The Paper Tigers", 262)
        assertTrue(none.has("until") && !none.has("plain") && !none.has("synced"))
        assertEquals("Unknown song.", lyrics("bad", "Midnight Drive", "Nova Lights", 214).getString("error"))
    }

    @Test
    fun lyricsComeFromTheCacheWithTheServerStopped() {
        val first = lyrics("nL1midnDrv0", "Midnight Drive", "Nova Lights", 214)
        Internet.stop(server)
        try {
            assertEquals(first.toString(), lyrics("nL1midnDrv0", "Midnight Drive", "Nova Lights", 214).toString())
        } finally {
            server = Internet.start()
        }
    }

    @Test
    fun songArtForOneIdAndTheList() {
        val a = get("/api/songart?id=nL1midnDrv0&title=Midnight%20Drive&artist=Nova%20Lights&duration=214").second
        assertEquals("https://lh3.googleusercontent.com/art/nL1midnDrv0=w544-h544-l90-rj", a.getString("url"))
        val b = get("/api/songart?id=mR3northWd5&title=North%20Wind&artist=Marlow%20Reyes&duration=173").second
        assertTrue(b.getString("url").contains("/art/mR3northWd5="))
        assertEquals("", get("/api/songart?id=zzzzzzzzzzz&title=Nothing&artist=Nobody").second.getString("url"))
        assertEquals("", get("/api/songart?id=bad&title=Midnight%20Drive").second.getString("url"))
        val all = get("/api/songart").second.getJSONObject("art")
        assertEquals(2, all.length())
        assertEquals(a.getString("url"), all.getString("nL1midnDrv0"))
    }

    @Test
    fun coverColoursDependOnTheCover() {
        val (code, a) = get("/api/colors?u=" + Uri.encode("https://i.ytimg.com/vi/nL1midnDrv0/hqdefault.jpg"))
        assertEquals(200, code)
        val b = get("/api/colors?u=" + Uri.encode("https://i.ytimg.com/vi/mR1saltWtr3/hqdefault.jpg")).second
        assertNotEquals(a.getString("accent"), b.getString("accent"))
        assertEquals(502, get("/api/colors?u=" + Uri.encode("https://i.ytimg.com/vi/zzzzzzzzzzz/hqdefault.jpg")).first)
    }

    @Test
    fun updateCheckNamesTheNewerRelease() {
        val u = get("/api/update").second
        assertTrue(u.getBoolean("available"))
        assertEquals("1.8", u.getString("latest"))
        assertEquals("https://releases.example/afterglow-1.8.apk", u.getString("url"))
    }
}
