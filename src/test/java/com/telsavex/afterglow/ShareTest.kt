/*
 * Shares links and video files into the app and follows the /api/share/ routes. Before each test,
 * Share's folders are cleared and the app is started; after each test it is stopped. share()
 * delivers an intent and parses the object passed to agShared, and got() fetches the sound for
 * that share. A link share is looked up by its URL, a file share by its job and name. The token
 * returned by got is then used to stream audio and art, to identify the song, to keep the sound or
 * to drop it.
 */
package com.telsavex.afterglow

import android.content.Intent
import android.net.Uri
import android.util.Base64
import internet.Clip
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import javax.imageio.ImageIO

/** Sharing links and videos to the app: the stand-in TikTok, Instagram, YouTube and Shazam (stubs/internet), the media shadows (stubs/shadows). */
@RunWith(RobolectricTestRunner::class)
class ShareTest : AppRun() {
    override val waitMs = 15_000L

    /** Share.init takes the folders once a process; each test here is a new app with new folders. */
    @Before fun up() {
        // Setting the static field to null lets the next Share.init take this test's app folders.
        Share::class.java.getDeclaredField("files").apply { isAccessible = true }.set(null, null)
        start()
    }

    @After fun down() = stop()

    /** Sends the intent as the share sheet does; returns what reached the page's agShared. */
    private fun share(intent: Intent): JSONObject {
        activity.newIntent(intent)
        // Read right after newIntent: the share has to reach the page without waiting.
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.agShared&&window.agShared("))
        return JSONObject(js.removePrefix("window.agShared&&window.agShared(").removeSuffix(")"))
    }

    private fun link(text: String) = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    /**
     * File shares are named by job and name; links by their URL, encoded as UTF-8.
     */
    private fun got(s: JSONObject) = json("/api/share/get?" +
        if (s.getString("kind") == "file") "job=${s.getString("job")}&name=${s.getString("name")}" else "url=" + URLEncoder.encode(s.getString("url"), "UTF-8"))

    /**
     * A 160×90 JPEG, used as a video frame and as a picture to upload.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "jpeg", it) }.toByteArray()

    @Test
    fun aTikTokSoundIsFoundKeptAndPlayedFromTheQueue() {
        // The link sits among other words, so it has to be found inside the shared text.
        val s = link("Look at this https://www.tiktok.com/@nightdriver/video/7301000000000000001 wow")
        assertEquals("link", s.getString("kind"))
        val (code, sound) = got(s)
        assertEquals(sound.toString(), 200, code)
        assertEquals(listOf("tiktok", "Midnight Drive", "Nova Lights", false, 6L, "nightdriver"),
            listOf("source", "title", "artist", "original", "duration", "creator").map(sound::get).map { if (it is Int) it.toLong() else it })
        val t = sound.getString("token")
        assertEquals("/api/share/art?t=$t", sound.getString("art"))
        assertEquals("audio/mpeg", request("/api/share/audio?t=$t")!!.mimeType)
        assertEquals("image/jpeg", request(sound.getString("art"))!!.mimeType)

        val (found, song) = json("/api/share/find?t=$t")
        assertEquals(song.toString(), 200, found)
        // The shared sound is matched to a catalogue song; offset is the position the match
        // reports.
        assertEquals(listOf("nL1midnDrv0", "Midnight Drive", "Nova Lights", 2), listOf("key", "title", "artist", "offset").map(song::get))

        val kept = json("/api/share/keep?t=$t").second
        val id = kept.getString("id")
        assertTrue(id, Share.SOUND.matcher(id).matches())
        // Keeping the same token again returns the same id.
        assertEquals(id, json("/api/share/keep?t=$t").second.getString("id"))
        assertEquals("/api/share/art?id=$id", kept.getString("art"))
        val info = json("/api/share/info?id=$id").second
        assertEquals("Midnight Drive", info.getJSONObject("track").getString("title"))
        assertFalse(info.has("token"))
        assertEquals(200, request("/api/share/audio?t=$t")!!.statusCode)   // the token now serves the kept sound

        // The kept object is queued as it is; its 6-second duration shows as 6000 ms.
        bridge().player(JSONObject().put("cmd", "play").put("index", 0).put("queue", JSONArray().put(kept)).toString())
        await("the kept sound playing") { state().optBoolean("playing") }
        assertEquals(6000, state().getLong("duration"))
    }

    @Test
    fun anInstagramReelAnOriginalTikTokAndAVideoFileGiveTheirSounds() {
        val (_, reel) = got(link("https://www.instagram.com/reel/CzHarbour01/?igsh=abc"))
        assertEquals(listOf("instagram", "Salt Water", "Marlow Reyes", 6), listOf("source", "title", "artist", "duration").map(reel::get))
        // The reel's audio is served as video/mp4, unlike the TikTok's audio/mpeg.
        assertEquals("video/mp4", request("/api/share/audio?t=${reel.getString("token")}")!!.mimeType)
        assertEquals("Salt Water", json("/api/share/find?t=${reel.getString("token")}").second.getString("title"))

        val (_, own) = got(link("https://www.tiktok.com/@paperfan/video/7301000000000000002"))
        // opt gives null for a missing key, turned into false here, so the missing song field
        // counts as false.
        assertEquals(listOf("original sound - paperfan", "Paper Fan", true, false), listOf("title", "artist", "original", "song").map { own.opt(it) ?: false })
        assertTrue(json("/api/share/find?t=${own.getString("token")}").second.getBoolean("none"))

        val video = File(RuntimeEnvironment.getApplication().cacheDir, "party.avi")
        video.writeBytes(Clip.avi(Clip.tune("party", 0, 4), jpeg(), 160, 90, "Happy Day", "Grandma"))
        // Sent as a stream with an AVI type, so the page is told the file kind and name.
        val s = share(Intent(Intent.ACTION_SEND).setType("video/avi").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)))
        assertEquals(listOf("file", "party.avi"), listOf("kind", "name").map(s::get))
        val (_, file) = got(s)
        // Title and artist come from the tags written into the AVI, and the duration from its
        // 4-unit tune.
        assertEquals(listOf("file", "Happy Day", "Grandma", 4), listOf("source", "title", "artist", "duration").map(file::get))
        val t = file.getString("token")
        assertEquals("/api/share/art?t=$t", file.getString("art"))
        assertEquals(JSONObject().put("ok", true).toString(), get("/api/share/drop?t=$t").second)
        // After drop the token no longer serves audio.
        assertEquals(404, request("/api/share/audio?t=$t")!!.statusCode)
        // Asking for the same file share again fails once it has been dropped.
        assertEquals(502 to "The shared video is gone. Share it again.", got(s).let { it.first to it.second.getString("error") })
    }

    @Test
    fun linksThatGiveNoSoundAnswerAsTheCodeSays() {
        val (code, error) = got(link("https://example.com/clip/1"))
        assertEquals(502 to "Afterglow takes sounds from TikTok, Instagram Reels and YouTube Shorts.", code to error.getString("error"))
        // A link to a video that no longer exists gives its own message.
        assertEquals("This video isn't there any more.", got(link("https://www.tiktok.com/@nobody/video/1")).second.getString("error"))
        // A short video gives a catalogue track instead of a sound.
        val track = got(link("https://youtu.be/vTigerShrt0?si=x")).second.getJSONObject("track")
        assertEquals(listOf("vTigerShrt0", "Paper Moon in 20 seconds #shorts", "The Paper Tigers"), listOf("id", "title", "artist").map(track::get))
        assertEquals("Nothing to keep.", json("/api/share/keep?t=x").second.getString("error"))
        assertEquals("This isn't a shared sound.", json("/api/share/info?id=nope").second.getString("error"))
    }

    @Test
    fun thePageAsksForASongSavesAPictureAndTidies() {
        val pcm = Clip.tune("mR3northWd5", 40, 5)
        // The signature is made from every generated sample and sent with its length in ms.
        val sig = URLEncoder.encode(ShazamSig.make(pcm, 0, pcm.size), "UTF-8")
        assertEquals("North Wind", json("/api/share/ask?sig=$sig&ms=5000").second.getString("title"))
        assertEquals("Nothing to look up.", json("/api/share/ask?sig=x").second.getString("error"))

        // NO_WRAP keeps line breaks out of the text, so the halves can be sent as query values.
        val b64 = Base64.encodeToString(jpeg(), Base64.NO_WRAP)
        val half = b64.length / 2
        val part = { i: Int, d: String -> json("/api/share/picture?id=p1&name=Cover&i=$i&n=2&d=" + URLEncoder.encode(d, "UTF-8")).second }
        // The picture goes in parts i of n; every part but the last answers more: true, and the
        // last returns the saved name.
        assertTrue(part(0, b64.substring(0, half)).getBoolean("more"))
        assertEquals("Cover.jpg", part(1, b64.substring(half)).getString("name"))

        val app = RuntimeEnvironment.getApplication()
        // Two hours before now; the files below are dated from it.
        val old = System.currentTimeMillis() - 2 * 3600 * 1000
        val made = { f: File, time: Long -> f.apply { parentFile!!.mkdirs(); writeText("{}"); setLastModified(time) } }
        // A share file in the cache, a day older again, which the tidy removes.
        val loose = made(File(app.cacheDir, "share/0123456789abcdef.json"), old - 86_400_000)
        val listed = made(File(app.filesDir, "sounds/agaaaaaaaa_.mp3"), old)
        val unlisted = made(File(app.filesDir, "sounds/agbbbbbbbb_.mp3"), old)
        bridge().saveLibrary("""{"sounds":["agaaaaaaaa_"]}""")
        assertEquals(200, get("/api/share/tidy").first)
        // Only the sound listed in the saved library survives the tidy; the share file and the
        // unlisted sound are removed.
        assertEquals(listOf(false, true, false), listOf(loose, listed, unlisted).map(File::exists))
    }
}
