/*
 * Starts the app before each test and stops it after, then queries /api/ routes through json() and
 * checks the answers. Lyrics are looked up by id, title, artist and duration, with the title and
 * artist URI-encoded. One test stops the server to show that a repeated lookup is answered from
 * the cache, and then restarts it. The other tests cover song art for one id and for the whole
 * list, colours taken from a cover, and the update check.
 */
package com.telsavex.afterglow

import android.net.Uri
import internet.Internet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lyrics, cover colours and the update check through the page's /api/ routes, against the stand-in internet. */
@RunWith(RobolectricTestRunner::class)
class LyricsArtTest : AppRun() {
    @Before fun open() = start()

    @After fun close() = stop()

    /**
     * Only title and artist are encoded; the id and duration go into the query as they are.
     */
    private fun lyrics(id: String, title: String, artist: String, duration: Int) =
        json("/api/lyrics?id=$id&title=${Uri.encode(title)}&artist=${Uri.encode(artist)}&duration=$duration").second

    @Test
    fun lyricsFallThroughTheSourcesInOrder() {
        val lr = lyrics("nL1midnDrv0", "Midnight Drive", "Nova Lights", 214)
        // Each of the following songs is only found by a later source, so the chain of sources is
        // walked in order.
        assertEquals("LRCLIB", lr.getString("source"))
        // The first synced line is an array whose element 0 is its time in milliseconds, here
        // 12000.
        assertEquals(12000, lr.getJSONArray("synced").getJSONArray(0).getLong(0))
        assertEquals("Musixmatch", lyrics("mR1saltWtr3", "Salt Water", "Marlow Reyes", 198).getString("source"))
        assertEquals("NetEase", lyrics("nL2neonCst1", "Neon Coast", "Nova Lights", 187).getString("source"))
        val plain = lyrics("mR2lantrn_4", "Lanterns", "Marlow Reyes", 226)
        assertTrue(plain.getString("plain").startsWith("Lanterns in the window"))
        // A source with only plain text gives plain and no synced.
        assertTrue(!plain.has("synced"))
        val none = lyrics("pT2foldLn-7", "Fold Lines", "The Paper Tigers", 262)
        // When no source has lyrics, the answer carries only an until field.
        assertTrue(none.has("until") && !none.has("plain") && !none.has("synced"))
        assertEquals("Unknown song.", lyrics("bad", "Midnight Drive", "Nova Lights", 214).getString("error"))
    }

    @Test
    fun lyricsComeFromTheCacheWithTheServerStopped() {
        val first = lyrics("nL1midnDrv0", "Midnight Drive", "Nova Lights", 214)
        // Stopped after the first lookup, so the second one can only be answered from the cache.
        Internet.stop(server)
        try {
            assertEquals(first.toString(), lyrics("nL1midnDrv0", "Midnight Drive", "Nova Lights", 214).toString())
        } finally {
            // Restarted in finally so later tests and internetDown have a running server even if
            // the assertion fails.
            server = Internet.start()
        }
    }

    @Test
    fun songArtForOneIdAndTheList() {
        val a = json("/api/songart?id=nL1midnDrv0&title=Midnight%20Drive&artist=Nova%20Lights&duration=214").second
        assertEquals("https://lh3.googleusercontent.com/art/nL1midnDrv0=w544-h544-l90-rj", a.getString("url"))
        val b = json("/api/songart?id=mR3northWd5&title=North%20Wind&artist=Marlow%20Reyes&duration=173").second
        assertTrue(b.getString("url").contains("/art/mR3northWd5="))
        // An id with no art, or an id the route does not accept, gives an empty url instead of an
        // error.
        assertEquals("", json("/api/songart?id=zzzzzzzzzzz&title=Nothing&artist=Nobody").second.getString("url"))
        assertEquals("", json("/api/songart?id=bad&title=Midnight%20Drive").second.getString("url"))
        val all = json("/api/songart").second.getJSONObject("art")
        // Without an id the route lists every art found so far, keyed by id: the two looked up
        // above.
        assertEquals(2, all.length())
        assertEquals(a.getString("url"), all.getString("nL1midnDrv0"))
    }

    @Test
    fun coverColoursDependOnTheCover() {
        val (code, a) = json("/api/colors?u=" + Uri.encode("https://i.ytimg.com/vi/nL1midnDrv0/hqdefault.jpg"))
        assertEquals(200, code)
        val b = json("/api/colors?u=" + Uri.encode("https://i.ytimg.com/vi/mR1saltWtr3/hqdefault.jpg")).second
        // Two different covers must give different accents.
        assertNotEquals(a.getString("accent"), b.getString("accent"))
        // A cover that cannot be fetched gives 502.
        assertEquals(502, json("/api/colors?u=" + Uri.encode("https://i.ytimg.com/vi/zzzzzzzzzzz/hqdefault.jpg")).first)
    }

    @Test
    fun updateCheckNamesTheNewerRelease() {
        val u = json("/api/update").second
        assertTrue(u.getBoolean("available"))
        assertEquals("1.8", u.getString("latest"))
        assertEquals("https://releases.example/afterglow-1.8.apk", u.getString("url"))
    }
}
