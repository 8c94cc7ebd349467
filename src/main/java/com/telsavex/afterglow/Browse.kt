/*
 * Fetches YouTube search results, artist pages, album pages and the trending-music kiosk, and
 * turns them into JSONObject payloads. Slow lookups run as tasks on one shared four-thread pool.
 * Each page method starts all its tasks first and then collects each one with a timeout, so a
 * failed or slow section becomes an empty list and does not sink the page. Artist pages are cached
 * per URL for 30 minutes in a concurrent map, and the trending page for one hour in a volatile
 * field.
 */
package com.telsavex.afterglow

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo

/**
 * Search and browse metadata from YouTube, returned as JSON.
 */
object Browse {

    /** Pick the image closest to a target height (or the largest), upgraded to high-res. */
    fun pic(list: List<Image>?, near: Int = 0): String {
        // A null or empty list gives "", and callers put that empty string straight into the JSON.
        if (list.isNullOrEmpty()) return ""
        // With near > 0 the image whose height is closest to near wins, so heights 90, 240 and 720
        // with near 200 pick 240. Otherwise the tallest image wins, and ties keep the first in
        // list order.
        val best = if (near > 0) list.minByOrNull { abs(it.height - near) }
                   else list.maxByOrNull { it.height }
        var u = best?.url ?: return ""
        // Only URLs on these two hosts have their size suffix rewritten; other URLs are returned
        // unchanged.
        if (u.contains("googleusercontent.com") || u.contains("ggpht.com"))
            // Each pattern is anchored to the end and cannot cross a slash, so only a trailing
            // size suffix after the last slash is replaced.
            u = u.replace(Regex("=w\\d+-h\\d+[^/]*$"), "=w544-h544-l90-rj")
                 .replace(Regex("=s\\d+[^/]*$"), "=s544")
        return u
    }

    private fun artistJson(c: ChannelInfoItem) = JSONObject()
        .put("url", c.url).put("name", c.name).put("avatar", pic(c.thumbnails))
        .put("subs", c.subscriberCount).put("verified", c.isVerified)

    private fun albumJson(p: PlaylistInfoItem) = JSONObject()
        .put("url", p.url).put("name", p.name)
        .put("artist", p.uploaderName ?: "").put("art", pic(p.thumbnails))
        .put("count", p.streamCount)

    /**
     * The pool is shared by every search and artist call. A task may sit in the queue while its
     * caller's timeout is already counting.
     */
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * An exception thrown inside f only shows up when the Future is read.
     */
    private fun <T> later(f: () -> T): Future<T> = pool.submit(Callable(f))
    // Waits up to [sec] seconds; a failed or timed-out task yields null.
    private fun <T> Future<T>.orNull(sec: Long): T? =
        try { get(sec, TimeUnit.SECONDS) } catch (_: Exception) { null }

    /**
     * Uses one content filter and an empty sort filter, and returns only the first page of
     * results.
     */
    private fun find(q: String, filter: String): List<InfoItem> {
        val h: SearchQueryHandler = ServiceList.YouTube.searchQHFactory.fromQuery(q, listOf(filter), "")
        return SearchInfo.getInfo(ServiceList.YouTube, h).relatedItems
    }

    // Lowercased letters and digits only, for loose name matching.
    private fun simple(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** The search page: songs, artists and albums. */
    fun search(q: String, music: Boolean): JSONObject {
        val songs = later { Yt.search(q, music) }
        val artists = later { find(q, "music_artists").filterIsInstance<ChannelInfoItem>() }
        val albums = later { find(q, "music_albums").filterIsInstance<PlaylistInfoItem>() }

        val out = JSONObject()
        // Unlike the other sections, this wait has no fallback: a timeout or failure throws out of
        // search.
        out.put("songs", songs.get(30, TimeUnit.SECONDS).json())

        // Artists: a match is a channel whose name starts like the query or
        // contains it.
        val candidates = (artists.orNull(15) ?: emptyList<ChannelInfoItem>()).take(8)
        // For example, "The Beatles" becomes "thebeatles", so "The Beatles - Topic" matches by
        // containment. Any name starting with "the" also matches by prefix.
        val qs = simple(q)
        val hit = candidates.filter { a ->
            val name = simple(a.name)
            name.startsWith(qs.take(3)) || name.contains(qs)
        }.maxByOrNull { it.subscriberCount }   // the match with the most subs
        // The best match goes first, then the other candidates by subscribers, capped at six. The
        // !== check drops only that exact item; with no match, this is simply the top six by
        // subscribers.
        val picked = (listOfNotNull(hit) + candidates.filter { it !== hit }
            .sortedByDescending { it.subscriberCount }).take(6)
        val aa = JSONArray(); picked.forEach { aa.put(artistJson(it)) }
        out.put("artists", aa)
        // The "top artist" card needs a match and a query of at least two characters.
        out.put("top", if (hit != null && qs.length >= 2) artistJson(hit) else JSONObject.NULL)

        // Albums keep search order, at most ten; a failed or slow search gives an empty array.
        val al = JSONArray()
        (albums.orNull(15) ?: emptyList<PlaylistInfoItem>()).take(10).forEach { al.put(albumJson(it)) }
        out.put("albums", al)
        return out
    }

    /**
     * Maps a URL to its build time and JSON. Entries are replaced but never removed, and callers
     * receive the cached object itself.
     */
    private val artistCache = ConcurrentHashMap<String, Pair<Long, JSONObject>>()

    /** An artist page: header + their songs + videos + discography. */
    fun artist(url: String): JSONObject {
        // Re-serve a cached artist page for 30 min.
        artistCache[url]?.let { (t, j) -> if (System.currentTimeMillis() - t < 1_800_000) return j }
        val ch = ChannelInfo.getInfo(ServiceList.YouTube, url)
        val name = ch.name.removeSuffix(" - Topic")

        val out = JSONObject().put("url", url).put("name", name)
            .put("avatar", pic(ch.avatars)).put("banner", pic(ch.banners))
            .put("subs", ch.subscriberCount)
        // A null description becomes "", and longer text is cut to 600 characters.
        out.put("about", ch.description.orEmpty().take(600))

        // Songs: a music search for the name, filtered to tracks by this artist.
        val songs = later {
            // A track is kept when either simplified name contains the other.
            Yt.search(name, true).filter { simple(it.artist).contains(simple(name)) || simple(name).contains(simple(it.artist)) }.take(10)
        }
        val tabs = ch.tabs
        // Tabs are chosen by content filter; a channel without such a tab yields an empty section.
        val vTab = tabs.firstOrNull { it.contentFilters.contains("videos") }
        val aTab = tabs.firstOrNull { it.contentFilters.contains("albums") }
        val videos = later {
            if (vTab == null) emptyList() else
                ChannelTabInfo.getInfo(ServiceList.YouTube, vTab).relatedItems
                    .mapNotNull { Yt.track(it) }.take(20)
        }
        val albums = later {
            if (aTab == null) emptyList() else
                ChannelTabInfo.getInfo(ServiceList.YouTube, aTab).relatedItems
                    .filterIsInstance<PlaylistInfoItem>().take(16)
        }
        // The three waits run one after another, so the worst case is about 60 seconds.
        out.put("songs", (songs.orNull(20) ?: emptyList()).json())
        out.put("videos", (videos.orNull(20) ?: emptyList()).json())
        val al = JSONArray()
        (albums.orNull(20) ?: emptyList()).forEach { al.put(albumJson(it).put("artist", name)) }
        out.put("albums", al)
        // Only a fully built page is cached; if getInfo throws, the old entry stays.
        artistCache[url] = System.currentTimeMillis() to out
        return out
    }

    /** An album/playlist page: name, art, and the resolved track list. */
    fun album(url: String): JSONObject {
        val pl = PlaylistInfo.getInfo(ServiceList.YouTube, url)
        // Items that map to null are dropped.
        var tracks = pl.relatedItems.mapNotNull { Yt.track(it, true) }
        // With no playlist thumbnails, the first track's art is used, or "" if there are no
        // tracks.
        var art = pic(pl.thumbnails).ifEmpty { tracks.firstOrNull()?.art.orEmpty() }
        // A googleusercontent cover becomes every track's art.
        if (art.contains("googleusercontent")) tracks = tracks.map { it.copy(art = art) }
        val out = JSONObject()
            .put("url", url).put("name", pl.name)
            .put("artist", pl.uploaderName ?: "")
            .put("art", art)
            .put("songs", tracks.json())
        return out
    }

    /**
     * Volatile, so a page written by one thread is visible to the others; concurrent misses may
     * each fetch, and the last write wins.
     */
    @Volatile
    private var trending: Pair<Long, JSONObject>? = null

    /** Music kiosk, cached 1 h. */
    fun trending(): JSONObject {
        trending?.let { (t, j) -> if (System.currentTimeMillis() - t < 3600000) return j }
        val kiosk = ServiceList.YouTube.kioskList.getExtractorById("trending_music", null)
        // fetchPage loads the data that KioskInfo.getInfo then reads from the extractor.
        kiosk.fetchPage()
        val tracks = KioskInfo.getInfo(kiosk).relatedItems
            .mapNotNull { Yt.track(it) }.take(30)
        val out = JSONObject().put("songs", tracks.json())
        trending = System.currentTimeMillis() to out
        return out
    }
}
