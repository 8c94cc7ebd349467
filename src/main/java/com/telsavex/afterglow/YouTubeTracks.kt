package com.telsavex.afterglow

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * Turns YouTube into a music source: search results become [Track]s, and a pick
 * becomes an audio-only stream URL.
 *
 * We pick a progressive (DeliveryMethod.PROGRESSIVE_HTTP) audio stream, preferring
 * the original audio track over dubbed ones. The fastest stream by bitrate is taken;
 * [dataSaver] picks the lightest instead.
 *
 * The artist is the channel with the "- Topic"/"VEVO" housekeeping stripped, and
 * the title is cleaned of "Official Video" / "(Lyrics)" / "| Official Audio" noise.
 */
object Yt {
    // When set, [streamUrl] picks the lightest stream instead of the fastest.
    @Volatile var dataSaver: Boolean = false

    private val NOISE = Regex(
        "\\s*[(\\[]\\s*(?:official\\s*(?:music\\s*)?(?:video|audio|lyrics?\\s*video|visuali[sz]er|mv|clip)|" +
        "(?:music|lyrics?|lyric|audio)\\s*video|lyrics?|audio|visuali[sz]er|hd|hq|4k|mv|m/v|" +
        "video\\s*oficial|videoclip|clip\\s*officiel|official)\\s*[)\\]]",
        RegexOption.IGNORE_CASE
    )
    private val TAIL = Regex(
        "\\s*[|｜]\\s*(?:official.*|lyrics?.*|audio.*|music video.*|\\d{4}.*)$",
        RegexOption.IGNORE_CASE
    )
    // "Artist - Title" split for the generic (non-Music) path only.
    private val SPLIT = Regex("^(.{1,80}?)\\s+[-–—]\\s+(.+)$")

    /** A resolved stream URL and when it was resolved. */
    private class Found(val url: String, val at: Long)
    private val found = ConcurrentHashMap<String, Found>()

    // Background warm-ups run at most two at a time; [warming] holds the ids in flight.
    // See [warm].
    private val warmPool = Executors.newFixedThreadPool(2)
    private val warming: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Medium art from the CDN — zero network lookup to render it. */
    fun art(id: String): String = "https://i.ytimg.com/vi/$id/hqdefault.jpg"

    /** Official Topic/VEVO channel → its artist name, else the channel as given. */
    private fun channelArtist(channel: String): String {
        var s = channel.trim()
        s = s.replace(Regex("\\s+-\\s+topic$", RegexOption.IGNORE_CASE), "")
        // This is case-sensitive and needs a lowercase letter or digit just before VEVO, so
        // "AdeleVEVO" becomes "Adele" but "VEVO" alone is kept.
        s = s.replace(Regex("(?<=[a-z0-9])VEVO$"), "")
        s = s.replace(Regex("\\s*(official|\\(official\\)|music|tv)$", RegexOption.IGNORE_CASE), "")
        // If stripping leaves nothing, the trimmed channel name is used.
        return s.trim().ifEmpty { channel.trim() }
    }

    /** Video id from a /watch?v=… url, via the extractor itself. */
    private fun idOf(url: String): String? = try {
        ServiceList.YouTube.streamLHFactory.getId(url)
    } catch (_: Exception) {
        null
    }

    /** Map one search result to a [Track], or null for lives, Shorts, clips outside the length window, or URLs without an id. */
    fun track(item: InfoItem, music: Boolean = false): Track? {
        if (item !is StreamInfoItem) return null
        if (item.streamType == StreamType.LIVE_STREAM || item.streamType == StreamType.AUDIO_LIVE_STREAM) return null
        // Skip YouTube Shorts.
        if (item.isShortFormContent) return null
        val id = idOf(item.url) ?: return null
        // Skip clips under 30 seconds and anything over 20 minutes.
        val dur = item.duration
        // Zero means the length is unknown, so it passes. 45 seconds is kept, 20 seconds and 1201
        // seconds are dropped.
        if (dur in 1..29 || dur > 1200) return null

        val name = item.name.replace(Regex("\\s+"), " ").trim()
        var title = name
        val channel = item.uploaderName ?: ""
        val isTopic = channel.lowercase().endsWith(" - topic")
        val official = channelArtist(channel)

        // Generic path only: "Artist - Title" is read straight off the title.
        // The music path and Topic channels keep the channel artist.
        var artist = official
        if (!music && !isTopic) {
            // The lazy 1..80 group stops at the first spaced dash, so "A - B - C" gives artist "A"
            // and title "B - C".
            SPLIT.find(title)?.let { m ->
                artist = m.groupValues[1].trim()
                title = m.groupValues[2].trim()
            }
        }

        // Bracketed noise goes first, then anything from a pipe to the end: "Song (Official Video)
        // | Label" becomes "Song".
        title = NOISE.replace(title, "")
        title = TAIL.replace(title, "").trim(' ', '-', '–', '—', '|')
        // If cleaning empties the title, the collapsed original name is used.
        if (title.isEmpty()) title = name

        // Music: the largest thumbnail, resized to 544px via its =wNNN-hNNN params when
        // it is a googleusercontent image; otherwise the regular video thumbnail.
        val cover = if (music) {
            val yt3 = item.thumbnails.maxByOrNull { it.height }?.url
            if (yt3 != null && yt3.contains("googleusercontent")) {
                // This replaces everything from the first =wNNN-hNNN to the end of the URL.
                yt3.replace(Regex("=w\\d+-h\\d+.*$"), "=w544-h544-l90-rj")
            } else art(id)
        } else art(id)
        // Negative durations are stored as 0.
        return Track(
            id,
            title,
            artist.ifEmpty { "YouTube" },
            if (dur > 0) dur else 0L,
            cover
        )
    }

    fun search(q: String, music: Boolean): List<Track> {
        val filter = if (music) "music_songs" else "videos"
        val sih = ServiceList.YouTube.searchQHFactory.fromQuery(q, listOf(filter), "")
        // Duplicates are removed before the cap, so up to 30 distinct ids come back.
        return SearchInfo.getInfo(ServiceList.YouTube, sih).relatedItems.mapNotNull { track(it, music) }.dedupe().take(30)
    }

    private fun List<Track>.dedupe(): List<Track> = distinctBy { it.id }

    /**
     * Automix / "keep playing": the seed's own radio playlist (`RD<id>`), falling
     * back to the related-streams list if that playlist is unavailable or empty.
     * The seed itself, [exclude]d ids and repeated title/artist pairs are dropped.
     */
    fun radio(id: String, exclude: Set<String>): List<Track> {
        var result: List<Track> = try {
            PlaylistInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$id&list=RD$id")
                .relatedItems.mapNotNull { track(it) }
        } catch (_: Exception) { emptyList() }
        // Related streams are used only when the radio playlist failed or mapped to no tracks.
        if (result.isEmpty()) {
            result = try {
                StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$id")
                    .relatedItems.mapNotNull { track(it) }
            } catch (_: Exception) { emptyList() }
        }
        return result
            .dedupe()
            .filter { it.id != id && it.id !in exclude }
            .distinctBy { it.title.lowercase() + "|" + it.artist.lowercase() }   // collapse reposts
            .take(25)
    }

    /** Drops the cached stream URL for [id]. */
    fun forget(id: String) { found.remove(id) }

    /**
     * Resolve (and cache) the streams of the first few [ids] off the calling thread,
     * so a tap starts without waiting on extraction.
     *
     * Ids cached within the last three hours or already being warmed are skipped.
     */
    fun warm(ids: List<String>) {
        // Warm only the first six.
        for (id in ids.take(6)) {
            if (!Track.ID.matches(id)) continue
            val cached = found[id]
            if (cached != null && System.currentTimeMillis() - cached.at < 3 * 3600_000L) continue
            // add() returns false while the id is in flight, so warm never runs two extractions of
            // one id at once.
            if (!warming.add(id)) continue
            warmPool.execute {
                // Failures are swallowed and the id is removed from warming in finally, so a
                // failed id can be warmed again.
                try { streamUrl(id) } catch (_: Exception) {
                } finally { warming.remove(id) }
            }
        }
    }

    /**
     * Best audio-only stream URL for one video, cached for four hours.
     *
     * Prefers the original audio track over dubbed ones, and picks the highest
     * bitrate by [rate] (or the lowest under [dataSaver]).
     */
    @Throws(IOException::class, ExtractionException::class)
    fun streamUrl(id: String): String {
        val hit = found[id]
        // Entries older than four hours are extracted again. Timestamps come from the wall clock.
        if (hit != null && System.currentTimeMillis() - hit.at < 4 * 3600_000L) return hit.url
        val all = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$id").audioStreams
        // Only direct progressive URLs are kept, so the content is always a playable URL.
        val candidates = all.filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
        // Prefer the original (or untyped) audio track; fall back to any candidate if none is.
        val local = candidates.filter { it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL }
        // Dubbed tracks are used only when no original or untyped track exists.
        val pool = local.ifEmpty { candidates }
        // Highest bitrate, or lowest under data saver.
        val best = (if (dataSaver) pool.minByOrNull { rate(it) } else pool.maxByOrNull { rate(it) })
            ?: throw IllegalStateException("No sound found for this song")
        // The cache is refreshed on every extraction, including warm-ups.
        found[id] = Found(best.content, System.currentTimeMillis())
        return best.content
    }

    /** Average bitrate where known, else the nominal bitrate. */
    private fun rate(s: AudioStream): Int =
        if (s.averageBitrate > 0) s.averageBitrate else s.bitrate

}
