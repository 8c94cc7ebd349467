package com.telsavex.afterglow

import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONArray
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Media session service that owns the player. It persists the queue across
 * restarts, retries or skips tracks that fail, handles the sleep timer and,
 * with autoplay on, extends the queue with radio tracks before it runs out.
 */
class PlaybackService : MediaSessionService() {

    /**
     * Created in onCreate and released in onDestroy, and it is only touched on the main thread;
     * the io thread hands work back through main.post.
     */
    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so radio fetches run one at a time, in the order they were queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Consecutive tracks skipped after failing twice; reset when anything plays.
     */
    private var skipped = 0
    /**
     * Media ids already retried once. An id is removed when its track starts playing.
     */
    private val retried = HashSet<String>()

    private val attrs = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Buffers hold 15 to 50 seconds. Playback starts after 1.5 seconds are buffered, or after
        // 3 seconds following a rebuffer. The player handles audio focus only when keep-playing is
        // off.
        player = ExoPlayer.Builder(this)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
                    .build(),
            )
            .setMediaSourceFactory(DefaultMediaSourceFactory(Media.dataSource(this)))
            .setAudioAttributes(attrs, /* handleAudioFocus = */ !Prefs.keepPlaying(this))
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .also { it.addListener(listener) }

        // Tapping the notification opens the launcher activity, or MainActivity
        // when the package has no launch intent.
        val tap = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player)
            .setCallback(callback)
            .setSessionActivity(tap)
            .build()

        restore()
        // The call watcher first runs 2 seconds after creation, then reschedules itself.
        main.postDelayed(callWatch, 2_000)
    }

    /**
     * With keep-playing on, the player does not handle audio focus itself, so
     * this polls the audio mode: playback is paused while a call rings or is
     * active and resumed when it ends.
     */
    private val callWatch = object : Runnable {
        override fun run() {
            if (Prefs.keepPlaying(this@PlaybackService)) {
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                val onCall = am.mode == AudioManager.MODE_IN_CALL ||
                    am.mode == AudioManager.MODE_RINGTONE

                if (onCall && player.isPlaying) {
                    pausedForCall = true
                    player.pause()
                } else if (!onCall && pausedForCall) {
                    pausedForCall = false
                    player.play()
                }
            }
            // Nothing is playing, so poll slowly instead of every second.
            val next = if (player.playWhenReady || pausedForCall) 1_000L else 4_000L
            main.postDelayed(this, next)
        }
    }
    /**
     * Set only when the watcher itself paused playback, so it resumes only what it paused. A
     * player the user paused before the call stays paused.
     */
    private var pausedForCall = false

    /** Re-applies the audio attributes so a changed keep-playing setting takes effect. */
    fun applyFocus() {
        // Posted to the main thread because that is the thread the player was built on.
        main.post { player.setAudioAttributes(attrs, /* handleAudioFocus = */ !Prefs.keepPlaying(this)) }
    }

    fun sleep(minutes: Int) { // >0 minutes, 0 off, negative end of song
        // Each call replaces any earlier timer, so sleep(0) only cancels.
        main.removeCallbacks(sleepTask)
        sleepAt = 0
        sleepAfterSong = false
        when {
            minutes > 0 -> {
                // For example, 30 minutes sets sleepAt 1,800,000 ms ahead. The Long literal keeps
                // large minute counts from overflowing Int.
                sleepAt = System.currentTimeMillis() + minutes * 60_000L
                main.postDelayed(sleepTask, minutes * 60_000L)
            }
            minutes < 0 -> sleepAfterSong = true
        }
    }

    private val sleepTask = Runnable {
        // "End of song" is honored in the player listener.
        player.pause()
        sleepAt = 0
        sleepAfterSong = false
    }
    var sleepAt = 0L
        private set
    var sleepAfterSong = false
        private set

    private val listener = object : Player.Listener {

        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            // End-of-song sleep lands here rather than mid-track.
            if (sleepAfterSong && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                player.pause()
                sleepAfterSong = false
            }
            saveSoon(800)
            keepGoing()
            ahead()
        }

        /**
         * The queue was added to or removed from, including by radio, so it is
         * saved here as well as on item transitions.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            saveSoon(800)
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            // A track that actually played has earned its keep: reset both halves
            // of the retry budget.
            if (playing) {
                skipped = 0
                player.currentMediaItem?.mediaId?.let { retried.remove(it) }
            } else {
                // A pause is saved sooner than a transition (300 ms against 800), so the position
                // is saved within 300 ms.
                saveSoon(300)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val id = player.currentMediaItem?.mediaId ?: return
            // Forget the resolved stream so the next resolve fetches a fresh one,
            // then retry the same item once.
            Yt.forget(id)

            // A dead connection is not a dead link: stop and keep the position
            // instead of skipping through the queue.
            if (offline(error)) return

            // add returns true only the first time an id fails, so each track is retried once.
            if (retried.add(id)) {
                // After an error the player is idle. Seeking to the current spot and preparing
                // again reloads the same item at the same position.
                player.seekTo(player.currentMediaItemIndex, player.currentPosition)
                player.prepare()
            } else if (player.hasNextMediaItem() && skipped < 3) {
                skipped++
                player.seekToNextMediaItem()
                player.prepare()
            }
        }
    }

    private val callback = object : MediaSession.Callback {
        /** Give every added item the `ag://yt/<mediaId>` placeholder URI. */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
            mediaItems.map { it.buildUpon().setUri("ag://yt/${it.mediaId}").build() }.toMutableList(),
        )
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * When the app is swiped away, keep playing only if we already are.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Persist the queue before possibly stopping.
        save()
        // The service stops when nothing is set to play or the queue is empty.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Compares by identity so a newer instance is not cleared.
        if (instance === this) instance = null
        main.removeCallbacks(sleepTask)
        main.removeCallbacks(saveTask)
        main.removeCallbacks(callWatch)
        // Pending callbacks are removed first, then the queue is saved while the player is still
        // alive to read.
        save()
        session?.run { player.release(); release() }
        session = null
        io.shutdownNow()
        super.onDestroy()
    }

    // ───────────────────────────  Persistence ───────────────────────────

    /** Debounced queue save; [save] writes immediately. */
    private val saveTask = Runnable { save() }
    private fun saveSoon(ms: Long) {
        main.removeCallbacks(saveTask)
        main.postDelayed(saveTask, ms)
    }

    /** Walk exactly as many items as remain after the current one, honoring shuffle. */
    private fun left(): Int {
        // Counts the items that remain, with repeat treated as off. For example, 5 items with
        // index 2 and no shuffle gives 2. The loop is capped at the item count.
        val tl = player.currentTimeline
        if (tl.isEmpty) return 0
        var count = 0
        var idx = player.currentMediaItemIndex
        while (count < player.mediaItemCount) {
            idx = tl.getNextWindowIndex(idx, Player.REPEAT_MODE_OFF, player.shuffleModeEnabled)
            if (idx == C.INDEX_UNSET) break
            count++
        }
        return count
    }

    /**
     * Whether the error comes from a missing network rather than a broken track,
     * judged from the error code and the cause chain.
     */
    private fun offline(e: PlaybackException): Boolean {
        if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        ) return true
        var t: Throwable? = e
        while (t != null) {
            if (t is UnknownHostException ||
                t is ConnectException ||
                t is SocketTimeoutException
            ) return true
            t = t.cause
        }
        return false
    }

    /** Keep the whole queue on disk so a cold start can resume exactly. */
    private fun save() {
        // save can run from onTaskRemoved or onDestroy before onCreate has built the player.
        if (!::player.isInitialized) return
        val items = JSONArray()
        for (i in 0 until player.mediaItemCount) {
            items.put(player.getMediaItemAt(i).track().json())
        }
        Store.write(
            this, "queue.json",
            JSONObject()
                .put("items", items)
                .put("index", player.currentMediaItemIndex)
                .put("pos", player.currentPosition)
                .put("shuffle", player.shuffleModeEnabled)
                .put("repeat", player.repeatMode)
                .toString(),
        )
    }

    private fun restore() {
        // A missing file or unreadable JSON leaves the queue empty.
        val root = try { JSONObject(Store.read(this, "queue.json") ?: return) } catch (_: Exception) { return }
        val list = root.optJSONArray("items") ?: return
        // Entries that fail to parse are dropped, so the list can be shorter than the stored index
        // expects.
        val items = (0 until list.length()).mapNotNull { Track.from(list.optJSONObject(it))?.mediaItem() }
        if (items.isEmpty()) return
        // The queue comes back paused; nothing starts playing on its own.
        player.setMediaItems(items, root.optInt("index").coerceIn(0, items.size - 1), root.optLong("pos").coerceAtLeast(0))
        player.shuffleModeEnabled = root.optBoolean("shuffle")
        player.repeatMode = root.optInt("repeat", Player.REPEAT_MODE_OFF)
    }

    /**
     * When the queue is about to end, fetch radio tracks for the current item
     * and append them.
     *
     * Runs on `io` (the radio call is blocking network), then hops back
     * to the main thread to touch the player.
     */
    private fun keepGoing() {
        if (!Prefs.autoplay(this)) return
        // Repeat-one has no end to speak of, and a repeat-all queue is meant to
        // cycle rather than grow.
        if (player.repeatMode != Player.REPEAT_MODE_OFF) return
        val current = player.currentMediaItem?.mediaId ?: return
        // Ask while fewer than two tracks remain, so the radio call lands before
        // the queue runs out.
        if (left() >= 2) return
        // Only one radio fetch is made per current track, even when several events arrive while it
        // remains current.
        if (radioFor == current) return // already fetched for this track
        radioFor = current
        // Snapshot of the queue ids, taken on the main thread before the fetch, since the io
        // thread must not touch the player.
        val existing = buildSet { for (i in 0 until player.mediaItemCount) add(player.getMediaItemAt(i).mediaId) }
        io.execute {
            // Failing to fetch radio must not stop the music.
            val more = try { Yt.radio(current, existing) } catch (_: Exception) { emptyList() }
            if (more.isEmpty()) return@execute
            main.post {
                // Re-check: the queue moved on while we were fetching.
                val have = buildSet { for (i in 0 until player.mediaItemCount) add(player.getMediaItemAt(i).mediaId) }
                // At most 15 new tracks are appended per fetch.
                val add = more.filter { it.id !in have }.take(15)
                    .map { it.mediaItem() }
                if (add.isNotEmpty()) player.addMediaItems(add)
            }
        }
    }
    private var radioFor = ""

    /**
     * Warm the next couple of items ahead of time and, unless data saver is on,
     * save the next one once it has stayed next for a few seconds.
     */
    private fun ahead() {
        // The next index follows the shuffle and repeat modes.
        val at = player.nextMediaItemIndex
        if (at == C.INDEX_UNSET) return
        val next = player.getMediaItemAt(at).mediaId
        // The second item is the one at the next position in the list, when there is one.
        val after = (at + 1).takeIf { it < player.mediaItemCount }?.let { player.getMediaItemAt(it).mediaId }
        Yt.warm(listOfNotNull(next, after))
        if (!Yt.dataSaver) {
            main.postDelayed({
                // Only if the queue has not moved underneath us.
                if (player.nextMediaItemIndex == at) Media.save(this, listOf(next))
            }, 4000)
        }
    }

    companion object {
        /** The running service, or null when none exists. */
        @Volatile var instance: PlaybackService? = null
    }
}

/** Converts between a Track and Media3's MediaItem. */
fun Track.mediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri("ag://yt/$id")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri(Uri.parse(art.takeIf { "i.ytimg.com" in it }?.let { Yt.art(id) } ?: Share.art(art)))
                .setExtras(Bundle().apply { putLong("duration", duration); putString("art", art) })
                .build(),
        )
        .build()

/**
 * Inverse of mediaItem(). Duration and the original art come from extras, because the artwork URI
 * may have been rewritten to hqdefault. Without extras, duration is 0 and art falls back to
 * Yt.art(mediaId).
 */
fun MediaItem.track(): Track {
    val m = mediaMetadata
    return Track(
        id = mediaId,
        title = m.title?.toString() ?: "Song",
        artist = m.artist?.toString() ?: "",
        duration = m.extras?.getLong("duration") ?: 0L,
        art = m.extras?.getString("art") ?: Yt.art(mediaId),
    )
}
