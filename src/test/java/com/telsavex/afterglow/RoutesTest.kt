/*
 * Checks the page's browse, radio, warm and saved routes through the activity's WebViewClient. The
 * first test stops the server to check the offline answers, restarts it, and then checks the
 * online answers from the catalogue. The second test saves a song through the bridge, stops the
 * server, and checks that the song still plays.
 */
package com.telsavex.afterglow

import android.net.Uri
import android.webkit.WebViewClient
import internet.Internet
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page's routes (/api/...) as MainActivity's WebViewClient answers them, online and offline. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest : AppRun() {
    /**
     * Raises the time await allows above the base class default of 10,000 ms.
     */
    override val waitMs = 15_000L

    /**
     * Fails with the path and the body unless the route answers 200.
     */
    private fun songs(path: String): JSONArray = json(path).let { (code, o) ->
        assertEquals("$path: $o", 200, code); o.getJSONArray("songs")
    }

    @Test
    fun browseRoutesAnswerFromTheCatalogueAndSayWhenOffline() {
        start()
        Internet.stop(server)
        val artist = "/api/artist?url=" + Uri.encode("https://www.youtube.com/channel/UCmarlowReyesStandIn0002")
        val album = "/api/album?url=" + Uri.encode("https://www.youtube.com/playlist?list=OLAK5uy_neonCoastStandIn01")
        for (p in listOf("/api/search?q=nova&source=music", "/api/search?q=nova&source=videos", artist, album, "/api/trending")) {
            val (code, o) = json(p)
            assertEquals(p, 502, code)
            // Offline, each browse route answers 502 with a message ending in "Try again.".
            assertTrue("$p: $o", o.getString("error").endsWith("Try again."))
        }
        // Radio does not fail offline; it answers 200 with an empty list.
        assertEquals(0, songs("/api/radio?id=nL1midnDrv0").length())
        server = Internet.start()

        assertTrue(songs("/api/search?q=nova&source=music").length() >= 2)
        val videos = json("/api/search?q=nova&source=videos").second
        assertTrue(videos.getJSONArray("songs").length() >= 2)
        assertEquals("Nova Lights", videos.getJSONObject("top").getString("name"))
        // An empty query still returns songs.
        assertTrue(json("/api/search?q=&source=music").second.getJSONArray("songs").length() >= 2)
        val none = json("/api/search?q=zzqx&source=music").second
        assertEquals(0, none.getJSONArray("songs").length())
        // A query with no match gives an empty list and a null top.
        assertTrue(none.isNull("top"))

        val a = json(artist).second
        assertEquals("Marlow Reyes", a.getString("name"))
        assertTrue(a.getJSONArray("songs").length() >= 2)
        assertTrue(a.getJSONArray("albums").length() >= 1)
        assertEquals(3, songs(album).length())
        assertTrue(songs("/api/trending").length() >= 2)
        val radio = songs("/api/radio?id=nL1midnDrv0&exclude=nL2neonCst1")
        assertTrue(radio.length() >= 2)
        // Neither the seed id nor the excluded id may appear in the radio list.
        assertTrue((0 until radio.length()).none { radio.getJSONObject(it).getString("id") in setOf("nL1midnDrv0", "nL2neonCst1") })
        // One unknown id among the ids to warm still gives ok: true.
        assertEquals(true, json("/api/warm?ids=nL1midnDrv0,bad").second.getBoolean("ok"))
        stop()
    }

    @Test
    fun aSavedSongIsListedAndPlaysOffline() {
        start()
        bridge().download("""["mR2lantrn_4"]""")
        await("the song to be saved") {
            // Compared as text, so the saved list must hold exactly the downloaded id and leave
            // out the id that was not saved.
            json("/api/saved?ids=mR2lantrn_4,vTigerShrt0").second.getJSONArray("saved").toString() == """["mR2lantrn_4"]"""
        }
        // Stopped only after the save, so playing the song below must work from the saved copy.
        Internet.stop(server)
        val song = JSONObject().put("id", "mR2lantrn_4").put("title", "Lanterns").put("duration", 226)
        bridge().player(JSONObject().put("cmd", "play").put("index", 0).put("queue", JSONArray().put(song)).toString())
        await("the saved song to play") { state().optBoolean("playing") }
        server = Internet.start()
        stop()
    }
}
