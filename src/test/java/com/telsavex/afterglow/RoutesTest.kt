package com.telsavex.afterglow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import internet.Internet
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The page's routes (/api/...) as MainActivity's WebViewClient answers them, online and offline. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    companion object {
        private var server: Process? = null
        @BeforeClass @JvmStatic fun up() { server = Internet.start() }
        @AfterClass @JvmStatic fun down() { Internet.stop(server) }
    }

    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var activity: ActivityController<MainActivity>
    private val web get() = find(activity.get().window.decorView)!!

    private fun find(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    private fun start() {
        service = Robolectric.buildService(PlaybackService::class.java).create()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(web).webViewClient.onPageFinished(web, "https://appassets.androidplatform.net/assets/web/index.html")
    }

    private fun await(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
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

    private fun songs(path: String): JSONArray = get(path).let { (code, o) ->
        assertEquals("$path: $o", 200, code); o.getJSONArray("songs")
    }

    private fun bridge() = shadowOf(web).getJavascriptInterface("Afterglow") as MainActivity.Bridge

    @Test
    fun browseRoutesAnswerFromTheCatalogueAndSayWhenOffline() {
        start()
        Internet.stop(server)
        val artist = "/api/artist?url=" + Uri.encode("https://www.youtube.com/channel/UCmarlowReyesStandIn0002")
        val album = "/api/album?url=" + Uri.encode("https://www.youtube.com/playlist?list=OLAK5uy_neonCoastStandIn01")
        for (p in listOf("/api/search?q=nova&source=music", "/api/search?q=nova&source=videos", artist, album, "/api/trending")) {
            val (code, o) = get(p)
            assertEquals(p, 502, code)
            assertTrue("$p: $o", o.getString("error").endsWith("Try again."))
        }
        assertEquals(0, songs("/api/radio?id=nL1midnDrv0").length())
        server = Internet.start()

        assertTrue(songs("/api/search?q=nova&source=music").length() >= 2)
        val videos = get("/api/search?q=nova&source=videos").second
        assertTrue(videos.getJSONArray("songs").length() >= 2)
        assertEquals("Nova Lights", videos.getJSONObject("top").getString("name"))
        assertTrue(get("/api/search?q=&source=music").second.getJSONArray("songs").length() >= 2)
        val none = get("/api/search?q=zzqx&source=music").second
        assertEquals(0, none.getJSONArray("songs").length())
        assertTrue(none.isNull("top"))

        val a = get(artist).second
        assertEquals("Marlow Reyes", a.getString("name"))
        assertTrue(a.getJSONArray("songs").length() >= 2)
        assertTrue(a.getJSONArray("albums").length() >= 1)
        assertEquals(3, songs(album).length())
        assertTrue(songs("/api/trending").length() >= 2)
        val radio = songs("/api/radio?id=nL1midnDrv0&exclude=nL2neonCst1")
        assertTrue(radio.length() >= 2)
        assertTrue((0 until radio.length()).none { radio.getJSONObject(it).getString("id") in setOf("nL1midnDrv0", "nL2neonCst1") })
        assertEquals(true, get("/api/warm?ids=nL1midnDrv0,bad").second.getBoolean("ok"))
        activity.pause().stop().destroy(); service.destroy()
    }

    @Test
    fun aSavedSongIsListedAndPlaysOffline() {
        start()
        bridge().download("""["mR2lantrn_4"]""")
        await("the song to be saved") {
            get("/api/saved?ids=mR2lantrn_4,vTigerShrt0").second.getJSONArray("saved").toString() == """["mR2lantrn_4"]"""
        }
        Internet.stop(server)
        val song = JSONObject().put("id", "mR2lantrn_4").put("title", "Lanterns").put("duration", 226)
        bridge().player(JSONObject().put("cmd", "play").put("index", 0).put("queue", JSONArray().put(song)).toString())
        await("the saved song to play") { JSONObject(bridge().state()).optBoolean("playing") }
        server = Internet.start()
        activity.pause().stop().destroy(); service.destroy()
    }
}
