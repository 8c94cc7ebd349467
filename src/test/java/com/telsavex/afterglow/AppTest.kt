/*
 * Runs the whole app in Robolectric. Each test calls start(), sends commands as the page would
 * through bridge().player and the /api/ routes, then awaits changes in state(). Each test ends
 * with stop(). Tests that need player events, the picker or the audio mode reach them through
 * shadows of the service, the activity and the AudioManager.
 */
package com.telsavex.afterglow

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.media.AudioManager
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import internet.Clip
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as a launcher starts it: App, PlaybackService, MainActivity and its page. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppRun() {
    @Test
    fun launcherOpensThePageWithTheManifestsResources() {
        start()
        val app = activity.get().application
        // The package manager's launcher entry must resolve to MainActivity with the app's theme.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(R.style.Theme_Afterglow, activity.get().packageManager.getActivityInfo(launch.component!!, 0).themeResource)
        assertEquals("Afterglow", app.getString(R.string.app_name))
        val (_, page) = get("/assets/web/index.html")
        assertTrue(page.contains("<title>Afterglow</title>"))
        // After start the page has been called with one of the two functions the activity
        // evaluates once the page has loaded.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("agPair") ||
            shadowOf(web).lastEvaluatedJavascript.contains("agState"))
        stop()
    }

    @Test
    fun searchThenPlayTwoSongsAndMoveOn() {
        start()
        val (code, body) = get("/api/search?q=nova&source=music")
        assertEquals(200, code)
        val songs = JSONObject(body).getJSONArray("songs")
        assertTrue(songs.length() >= 2)
        // A copy of the first song with duration 0, so the length checked below has to come from
        // the playing media and not from the queue.
        val unknownLength = JSONObject(songs.getJSONObject(0).toString()).put("duration", 0)
        bridge().player(JSONObject().put("cmd", "play").put("index", 0)
            .put("queue", org.json.JSONArray().put(unknownLength).put(songs.get(1))).toString())
        await("the first song to play") { state().optBoolean("playing") }
        val s = state()
        assertEquals(0, s.getInt("index"))
        assertEquals(0, s.getJSONArray("order").getInt(0))
        // The state duration is in milliseconds: for example, a listed duration of 214 s must read
        // as 214,000.
        assertEquals(songs.getJSONObject(0).getLong("duration") * 1000, s.getLong("duration"))
        // Playing a song also saves it through Media.
        assertTrue(Media.isSaved(activity.get(), songs.getJSONObject(0).getString("id")))
        val shown = shadowOf(service.get()).lastForegroundNotification!!
        assertEquals(R.drawable.media3_notification_small_icon, shown.smallIcon.resId)
        assertEquals(songs.getJSONObject(0).getString("title"), shown.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name,
            shadowOf(shown.contentIntent).savedIntent.component!!.className)
        // Advancing the looper by the whole duration runs the first song to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s.getLong("duration")))
        // With nothing else sent, the queue moves on to index 1 and keeps playing.
        await("the second song by itself") { state().optInt("index") == 1 && state().optBoolean("playing") }
        stop()
    }

    @Test
    fun aTrackThatFailsIsRetriedOnceThenSkipped() {
        start()
        val good = JSONObject(get("/api/search?q=nova&source=music").second).getJSONArray("songs").getJSONObject(0)
        val bad = JSONObject(good.toString()).put("id", "zzzzzzzzzzz")
        val ctx = activity.get()
        // A MediaController on the service's session, so the test can count the player errors the
        // page never sees.
        val connecting = MediaController.Builder(ctx, SessionToken(ctx, ComponentName(ctx, PlaybackService::class.java))).buildAsync()
        // Idling lets the connection finish, so the get below does not block.
        idle()
        var errors = 0
        connecting.get().addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        bridge().player(JSONObject().put("cmd", "play").put("index", 0)
            .put("queue", org.json.JSONArray().put(bad).put(good)).toString())
        await("the good song after the bad one") { state().optInt("index") == 1 && state().optBoolean("playing") }
        // Two errors: the failing track is tried once more and then skipped to index 1.
        assertEquals(2, errors)
        stop()
    }

    @Test
    fun aCallPausesAndResumesThenTheSleepTimerPausesThePausedServiceStopsWhenSwipedAwayAndTheQueueSurvives() {
        start()
        val songs = JSONObject(get("/api/search?q=nova&source=music").second).getJSONArray("songs")
        bridge().player(JSONObject().put("cmd", "play").put("index", 1).put("shuffle", false)
            .put("queue", org.json.JSONArray().put(songs.get(0)).put(songs.get(1))).toString())
        await("the second song to play") { state().optBoolean("playing") }
        // Autoplay is on by default here and extends the two-song queue with radio tracks.
        await("autoplay to append radio tracks") { state().optInt("count") > 2 }
        val audio = activity.get().getSystemService(AudioManager::class.java)!!
        audio.mode = AudioManager.MODE_IN_CALL
        // Five seconds of looper time with the mode set to a call; wants false means the player is
        // no longer asking to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(!state().optBoolean("wants"))
        audio.mode = AudioManager.MODE_NORMAL
        await("the call watch to resume") { state().optBoolean("playing") }
        bridge().sleep(1)
        idle()
        // 61 seconds of looper time after sleep(1) are enough for the timer to pause playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        await("the sleep timer to pause") { !state().optBoolean("wants") }
        // Removing the task while paused must make the service stop itself.
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        stop()
        // A fresh start must restore the saved queue with the same current index and order.
        start()
        await("the queue to come back") { state().optInt("count") >= 2 }
        assertEquals(1, state().getInt("index"))
        assertEquals(songs.getJSONObject(1).getString("id"), state().getJSONArray("queue").getJSONObject(1).getString("id"))
        stop()
    }

    /** Answers the picker that kind opened with file (null: cancelled) and returns what the page is handed. */
    private fun pick(kind: String, file: File?): JSONObject {
        bridge().pick(kind, "p1")
        idle()
        // The picker the bridge started, answered below with RESULT_OK (-1) carrying the file's
        // Uri, or RESULT_CANCELED (0) with no data.
        val opened = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(opened.intent, if (file == null) 0 else -1,
            file?.let { Intent().setData(Uri.fromFile(it)) })
        await("agPicked") { shadowOf(web).lastEvaluatedJavascript.startsWith("window.agPicked") }
        val js = shadowOf(web).lastEvaluatedJavascript
        // Evaluating an empty script replaces lastEvaluatedJavascript, so the next pick cannot
        // match this agPicked call.
        web.evaluateJavascript("", null)
        // Leaves only the JSON argument of agPicked.
        return JSONObject(js.substringAfter("agPicked(").removeSuffix(")"))
    }

    @Test
    fun pickedPicturesAreKeptServedAndTidied() {
        // Files are placed before start, because the activity tidies the media folder when it
        // starts.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "media").apply { mkdirs() }
        // Not listed in the library and last modified at time 0, so the tidy at start deletes it.
        val old = File(dir, "oldoldold1.jpg").apply { writeText("x"); setLastModified(0) }
        // Just as old, but library.json lists it, so it must survive.
        val named = File(dir, "namednamed.jpg").apply { writeText("x"); setLastModified(0) }
        Store.write(RuntimeEnvironment.getApplication(), "library.json", """{"items":["namednamed.jpg"]}""")
        start()
        await("tidyMedia") { !old.exists() }
        assertTrue(named.exists())

        val png = File.createTempFile("big", ".png")
        ImageIO.write(BufferedImage(3200, 2000, BufferedImage.TYPE_INT_RGB), "png", png)
        // A 3200×2000 picture comes back as 1600×1000, half on each side with the 1.6 ratio kept.
        val picture = pick("image", png)
        assertEquals(1600, picture.getInt("width"))
        assertEquals(1000, picture.getInt("height"))

        val gif = File.createTempFile("anim", ".bin").apply { writeBytes("GIF89a-frames".toByteArray()) }
        // A file starting with the GIF header is kept under a .gif name, whatever its own name.
        val kept = pick("image", gif).getString("url")
        assertTrue(kept.endsWith(".gif"))
        // Range bytes 3-5 is inclusive, so the answer is 206 with the three bytes after "GIF".
        val part = request(kept, mapOf("Range" to "bytes=3-5"))!!
        assertEquals(206, part.statusCode)
        assertEquals("89a", part.data.bufferedReader().readText())

        val mkv = File.createTempFile("clip", ".bin").apply { writeBytes("\u001aE\u00df\u00a3matroska-data".toByteArray(Charsets.ISO_8859_1)) }
        // Bytes that are no picture are refused with a message for the person.
        assertEquals("Choose a picture.", pick("image", mkv).getString("error"))
        val heic = File.createTempFile("still", ".bin").apply { writeBytes("\u0000\u0000\u0000\u0018ftypheic-still-data".toByteArray(Charsets.ISO_8859_1)) }
        assertTrue(pick("image", heic).has("url"))
        // A cancelled picker reaches the page as cancel: true.
        assertTrue(pick("image", null).getBoolean("cancel"))

        val frame = java.io.ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val pcm = Clip.tune("clip", 0, 2)
        // An AVI with one 32×18 JPEG frame and the generated sound, which the video pick hands to
        // Video.convert.
        val clip = File.createTempFile("clip", ".avi").apply { writeBytes(Clip.avi(pcm, frame, 32, 18, null, null)) }
        val video = pick("video", clip)
        assertTrue(video.getBoolean("video"))
        // The converted file is read back from the media folder by the last segment of the
        // returned URL.
        val mp4 = File(dir, Uri.parse(video.getString("url")).lastPathSegment!!).readBytes()
        val sound = Clip.wav(pcm).let { it.copyOfRange(it.size - pcm.size * 2, it.size) }
        // The MP4 must contain the sound bytes unchanged, which holds only if the audio track was
        // copied as it was.
        assertTrue(String(mp4, Charsets.ISO_8859_1).contains(String(sound, Charsets.ISO_8859_1)))
        stop()
    }

    @Test
    fun theQueueIsControlledFromThePage() {
        start()
        // Autoplay off keeps radio tracks out of the queue, so the exact lists below hold.
        bridge().setting("autoplay", "false")
        val songs = JSONObject(get("/api/search?q=nova&source=music").second).getJSONArray("songs")
            .put(JSONObject(get("/api/search?q=marlow&source=music").second).getJSONArray("songs").get(0))
        fun send(cmd: String, vararg more: Pair<String, Any>) {
            val o = JSONObject().put("cmd", cmd)
            more.forEach { (k, v) -> o.put(k, v) }
            bridge().player(o.toString())
            // 100 ms of looper time after each command lets the player apply it before state() is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fun ids() = state().getJSONArray("queue").let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("id") } }
        val id = { i: Int -> songs.getJSONObject(i).getString("id") }
        send("play", "index" to 0, "queue" to org.json.JSONArray().put(songs.get(0)).put(songs.get(1)).put(songs.get(2)))
        await("playing") { state().optBoolean("playing") }
        send("add", "next" to true, "tracks" to org.json.JSONArray().put(songs.get(3)))
        // "next" inserts after the current index 0, giving songs 0, 3, 1, 2.
        assertEquals(listOf(id(0), id(3), id(1), id(2)), ids())
        send("move", "from" to 3, "to" to 1)
        send("remove", "index" to 2)
        // Moving index 3 to 1 gives 0, 2, 3, 1; removing index 2 then gives 0, 2, 1.
        assertEquals(listOf(id(0), id(2), id(1)), ids())
        send("jump", "index" to 2)
        send("prev")
        send("next")
        // After jumping to index 2, prev followed by next lands on index 2 again, and a second
        // prev goes to 1.
        assertEquals(2, state().getInt("index"))
        send("prev")
        assertEquals(1, state().getInt("index"))
        send("seek", "pos" to 5000)
        assertTrue(state().getLong("pos") >= 5000)
        send("shuffle", "on" to true)
        // Turning shuffle on puts the current index 1 first in an order over all 3 tracks.
        assertEquals(1, state().getJSONArray("order").getInt(0))
        assertEquals(3, state().getJSONArray("order").length())
        send("repeat", "mode" to "all")
        assertEquals("all", state().getString("repeat"))
        send("clearUpNext")
        // With index 1 current, clearing what comes next leaves the 2 tracks up to and including
        // it.
        assertEquals(2, state().getInt("count"))
        send("toggle")
        // toggle while playing pauses, so wants turns false.
        assertTrue(!state().getBoolean("wants"))
        stop()
    }
}
