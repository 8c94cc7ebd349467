/*
 * Fetches lyrics for a song from four web sources in parallel, ranks their answers and caches the
 * best one as a JSON file named after the song id. get returns a usable cached entry or calls
 * find. find submits one task per source to pool, then polls results under a deadline that only
 * shrinks. It stores the top-scored Ans through keep and hands any still-running futures to refine
 * on a new thread, which rewrites the file when a later answer scores higher. The LRCLIB source
 * fans its own HTTP requests out onto the side pool. score, masks and unmask judge starred words,
 * and unmask restores them before anything is written.
 */
package com.telsavex.afterglow

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.abs

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Lyrics from several sources at once; the best answer wins. Synced beats plain, word timing and a close
    duration match count, starred swear words are restored. Cached in lyrics/<id>.json. */
 object Lyrics {

    // ------------------------------------------------------------------ cache

    /** One source's answer. */
    private class Ans(val source: String) {
        /**
         * Non-empty lines make the answer synced, which outranks any plain text both in score and
         * in the branch keep takes.
         */
        var lines: List<Line> = emptyList()      // synced (maybe word timed)
        /**
         * Set by the Musixmatch richsync and NetEase yrc paths, and by lrAnswer when the LRC holds
         * word tags; it adds 40 in score.
         */
        var words = false                        // lines[].words filled
        /**
         * May be filled alongside lines; keep then writes both a synced array and a plain string.
         */
        var text = ""                            // plain, "\n" between lines
        var instrumental = false
        // length in seconds (0 = unknown), gap = its distance to the song's
        var length = 0.0
        /**
         * Set by find and refine only when both length and durationMs are positive; it otherwise
         * stays 0, which score treats as no penalty.
         */
        var gap = 0.0
        /**
         * synced and plain never hold together, because plain requires !synced; score and keep
         * test synced first.
         */
        val synced get() = lines.isNotEmpty()
        val plain get() = !synced && text.isNotBlank()
    }

    /** A synced line. words=((startMs, text),...) only when the source gave word timing. */
    private data class Line(val ms: Long, val text: String, val words: List<Pair<Long, String>> = emptyList()) {
    }

    /**
     * Any other value stored in a file makes get ignore that entry and search again.
     */
    private const val VERSION = 3                        // cache shape version
    /**
     * Also reused as the lifetime of the cached Musixmatch token.
     */
    private const val MISS_MS = 6L * 3600_000L           // how long a miss stays cached
    private const val BROWSER =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0 Safari/537.36"
    /**
     * Applies only while limit is still -1, i.e. before any source has given a non-null answer.
     */
    private const val FIRST_LIMIT = 20_000L              // longest wait for a first answer
    /**
     * Worked case: a first plain answer at 1000 ms after start sets limit = min(start+8000,
     * start+1000+3000) = start+4000.
     */
    private const val PLAIN_WAIT = 3_000L                // extra wait after a plain answer
    /**
     * A synced top answer at 3500 ms would give min(start+4000, start+4700), so the limit stays at
     * start+4000 because it never moves later.
     */
    private const val LINE_WAIT = 1_200L                 // extra wait after a synced answer
    /**
     * Upper bound on the deadline once any answer is in, whatever waits are added later.
     */
    private const val LIMIT = 8_000L                     // cap from the start once an answer is in
    /**
     * Only a synced, word-timed answer can reach this: 50+40+3 = 93 for Musixmatch, while NetEase
     * with one starred word gets 50+40−5+2 = 87 and keeps waiting.
     */
    private const val WORDS_SCORE = 88                   // score that ends the wait
    /**
     * Compared against gap values and against the difference between a source's length and
     * durationMs.
     */
    private const val SAME_RECORDING = 2.0               // seconds off that still count as the same recording

    /**
     * Shared by every lookup; each find submits four source tasks here.
     */
    private val pool = Executors.newFixedThreadPool(8)   // the sources
    /**
     * Kept apart from pool because LRCLIB tasks running on pool block on futures from this pool.
     */
    private val side = Executors.newFixedThreadPool(6)   // requests inside one source

    /**
     * Maps each future to its source name; find removes entries as they are polled, so whatever
     * remains afterwards has not yet been taken.
     */
    private fun ask(
            tasks: HashMap<Future<Pair<String, Ans?>>, String>,
            pool: ExecutorCompletionService<Pair<String, Ans?>>, name: String, fn: () -> Ans?,
    ) { tasks[pool.submit(Callable { name to fn() })] = name }

    /**
         Cached answer if there is a usable one, else a fresh search.
         Blocks while searching, so call it off the main thread.
    */
    fun get(ctx: Context, id: String, title: String, artist: String, duration: Long): JSONObject {
        // An id that fails Track.ID gets an error object without touching disk or network.
        if (!Track.ID.matches(id)) return JSONObject().put("error", "Unknown song.")
        val dir = File(ctx.filesDir, "lyrics").apply { mkdirs() }
        val file = File(dir, "$id.json")
        // runCatching is inline, so the return inside it leaves get directly; a parse error is
        // swallowed and the code falls through to find.
        if (file.isFile) runCatching {
            val o = JSONObject(file.readText())
            val fresh = o.optInt("v") == VERSION
            // An entry with a newer or older VERSION, or an expired miss, falls through to a new search.
            // A file that fails to parse does the same.
            if (fresh && (o.has("synced") || o.has("plain") || o.optBoolean("instrumental")
                            || o.optLong("until") > System.currentTimeMillis())
            ) return o                                   // usable cache entry
        }
        // Reached for a missing file, an unreadable one, a different VERSION, or an expired miss
        // with no lyrics.
        return find(ctx, file, id, title, artist, duration)
    }

    /**
     Cache write through a temp file and a rename, so parallel writes can't mix.
     A miss is stored with an expiry; plain text is kept alongside synced lines.
*/
    private fun keep(file: File, a: Ans?): JSONObject {
        // Every entry carries v so that get can reject entries written in another shape.
        val o = JSONObject().put("v", VERSION)
        if (a == null) {
            // A miss holds only v and until, and get treats it as usable until that time passes.
            o.put("until", System.currentTimeMillis() + MISS_MS)
        } else {
            o.put("source", a.source)
            when {
                // Each row is [ms, text], or [ms, text, [[ms, word], ...]] when word times exist;
                // both texts pass through unmask.
                a.synced -> {
                    o.put("synced", JSONArray(a.lines.map { line ->
                        JSONArray().put(line.ms).put(unmask(line.text)).also { row ->
                            if (line.words.isNotEmpty()) row.put(JSONArray(line.words.map {
                                JSONArray().put(it.first).put(unmask(it.second))
                            }))
                        }
                    }))
                    if (a.text.isNotBlank()) o.put("plain", unmask(a.text))
                }
                a.plain -> o.put("plain", unmask(a.text))
                // Written only when the answer is neither synced nor plain; otherwise the flag is
                // dropped.
                a.instrumental -> o.put("instrumental", true)
            }
        }
        // Write and rename failures are swallowed; the built object is still returned to the
        // caller.
        runCatching {
            // The temp name includes the thread id, so find and a refine thread writing the same
            // song use different temp files.
            val tmp = File(file.parentFile, "${file.name}.${Thread.currentThread().id}.tmp")
            tmp.writeText(o.toString())
            tmp.renameTo(file)
        }
        return o
    }

    /**
         Starts every source and waits a short while for a good answer.
         The best so far is returned and cached; sources still running may improve the cache later.
*/
    private fun find(ctx: Context, file: File, id: String, rawTitle: String,
                     rawArtist: String, durationMs: Long,
    ): JSONObject {
        // search with the main title and the first artist
        val title = rawTitle.replace(FEAT, "").trim().ifEmpty { rawTitle }
        // E.g. "A & B feat. C" splits to "A"; if the first piece trims to empty the raw artist is
        // used.
        val artist = rawArtist.split(",", " & ", " x ", " X ", " feat", " ft.", " Feat").first()
                .trim().ifEmpty { rawArtist }
        // Results arrive in completion order, not submission order.
        val service = ExecutorCompletionService<Pair<String, Ans?>>(pool)
        val tasks = HashMap<Future<Pair<String, Ans?>>, String>()
        ask(tasks, service, "LRCLIB") { lrclib(title, artist, durationMs, rawArtist) }
        ask(tasks, service, "Musixmatch") { Mxm.find(ctx, title, artist, durationMs) }
        ask(tasks, service, "NetEase") { netease(title, artist, durationMs) }
        ask(tasks, service, "YouTube Music") { youtube(id) }

        // Every non-null answer received before the wait ends.
        val settled = mutableListOf<Ans>()
        var answered = false                               // some source finished without an error
        // -1 means no answer has come in yet, so only FIRST_LIMIT bounds the wait.
        var limit = -1L                                    // deadline, set once an answer is in
        val start = System.currentTimeMillis()
        var open = tasks.size
        while (open > 0) {
            // Time left until the active deadline; once it is zero or negative, waiting stops even
            // if sources are still open.
            val left = (if (limit < 0) start + FIRST_LIMIT else limit) - System.currentTimeMillis()
            if (left <= 0) break
            // poll returns null on timeout, which also ends the wait.
            val f = service.poll(left, TimeUnit.MILLISECONDS) ?: break
            open--
            tasks.remove(f)
            // A source whose task threw is skipped and does not count as answered.
            val ans = try { f.get().second } catch (e: Exception) { continue }
            if (ans != null) {
                try {
                    // E.g. length 212.5 and durationMs 210 give gap 2.5, which score turns into a
                    // 1.5-point penalty for a synced answer.
                    if (durationMs > 0 && ans.length > 0) ans.gap = abs(ans.length - durationMs)
                    settled += ans
                } catch (e: Exception) {
                    answered = true
                    continue
                }
            }
            // maxByOrNull keeps the first of equal scores, so the answer that arrived earlier wins
            // a tie.
            val top = settled.maxByOrNull { score(it) }
            if (top != null) {
                if (score(top) >= WORDS_SCORE) {           // good enough = no more wait
                    answered = true
                    break
                }
                val wait = if (top.synced) LINE_WAIT else PLAIN_WAIT
                val now = System.currentTimeMillis()
                if (limit < 0) limit = start + LIMIT
                // The deadline is the smallest of the current limit, now plus the wait for the top
                // answer's kind, and start + LIMIT.
                limit = minOf(limit, minOf(now + wait, start + LIMIT))
            }
            // Also reached when a source returned null, so "no lyrics" still counts as a network
            // answer.
            answered = true
        }
        val best = settled.maxByOrNull { score(it) }

        // An error is returned, with nothing cached, only when every source was polled and each
        // one threw.
        if (!answered && open == 0) return JSONObject().put("error", "No internet connection.")
        // best may be null here, which caches a miss for MISS_MS.
        val kept = keep(file, best)
        // Futures never polled, whether still running or finished after the deadline, are passed
        // to refine.
        if (tasks.isNotEmpty()) {
            val left = tasks.keys.toList()
            Thread { refine(best, left, durationMs, file) }.start()
        }
        return kept
    }

    /**
     * Walks the leftover futures in order, waiting up to 40 s for each, and rewrites the cache
     * only when an answer strictly beats the current best; a null best0 scores -1.
     */
    private fun refine(best0: Ans?, left: List<Future<Pair<String, Ans?>>>,
                       durationMs: Long, file: File,
    ) {
        var best = best0
        for (f in left) {
            // A timeout, a thrown task or a null answer skips that source.
            val ans = runCatching { f.get(40, TimeUnit.SECONDS).second }.getOrNull() ?: continue
            if (durationMs > 0 && ans.length > 0) ans.gap = abs(ans.length - durationMs)
            if (score(ans) > score(best)) { best = ans; keep(file, ans) }
        }
    }

    /** Rank of an answer.
    Synced beats plain, plain beats instrumental. Word timing adds, starred words and a duration gap take off.
    The source adds a small bonus; on a tie the answer that came first stays.
    */
    private fun score(a: Ans?): Double {
        // Worked case: a synced LRCLIB answer without word times, one starred word and gap 3.5
        // scores 50 − 5 − 2.5 + 1 = 43.5.
        if (a == null) return -1.0
        var s = when {
            a.synced -> 50.0
            a.plain -> 10.0
            a.instrumental -> 8.0
            else -> 0.0
        }
        if (a.synced && a.words) s += 40
        // Each starred word costs 5, capped at 20 (four words).
        s -= minOf(4 * 5, masks(a) * 5)                    // masked out lyrics ranks lower
        // The first second of gap is free; each further second costs a point, up to 6, and only
        // synced answers pay it.
        if (a.synced) s -= minOf(6.0, maxOf(0.0, a.gap - 1))
        // Among otherwise equal answers, Musixmatch beats NetEase, which beats LRCLIB; YouTube
        // Music and any other source name add 0.
        s += when (a.source) {
            "LRCLIB" -> 1
            "NetEase" -> 2
            "Musixmatch" -> 3
            else -> 0
        }
        // Plain answers with many starred words can fall below zero, e.g. 10 − 20 = −10.
        return s
    }

    // ------------------------------------------------------------------ shared

    /** Matches [mm:ss], [mm:ss.xx] and [mm:ss.xxx], one or many per line. */
    private val TAG = Regex("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]")
    /**
     * Its presence in synced LRC text marks an answer as word-timed.
     */
    private val WORD_TAG = Regex("<\\d{1,3}:\\d{1,2}(?:[.:]\\d{1,3})?>")  // inline word time

    /**
     * E.g. "Song (feat. X)" becomes "Song"; the match ignores case and takes a bracketed feat, ft
     * or with credit.
     */
    private val FEAT = Regex("\\s*[(\\[](?:feat|ft|with)\\.?[^)\\]]*[)\\]]", RegexOption.IGNORE_CASE)
    /**
     * NetEase lines that start with one of these labels followed by an ASCII or full-width colon
     * are dropped.
     */
    private val CREDIT = Regex(
            "^\\s*(作词|作曲|编曲|制作人|lyrics by|composed by|produced by|written by)\\s*[:：]",
            RegexOption.IGNORE_CASE,
    )
    /**
     * Runs LRCLIB's exact get alongside scored searches and returns whichever survives the rules
     * at the end.
     */
    private fun lrclib(title: String, artist: String, durationMs: Long,
                       artistFull: String,
    ): Ans? {
        // Stripped title used for matching and for the variant searches.
        val core = bare(title)
        // exact lookup by title, artist and duration, next to the searches
        val exact = durationMs.takeIf { it > 0 && artist.isNotBlank() }?.let { d ->
            side.submit(Callable {
                // Failures inside the exact get become null and never abort the searches.
                runCatching {
                    lrAnswer(
                            lrAsk("get", mapOf("track_name" to title, "artist_name" to artist,
                                    "duration" to d.toString())) as? JSONObject)
                }.getOrNull()
            })
        }

        val searches = mutableListOf<Map<String, String>>()
        searches += mapOf("track_name" to title, "artist_name" to artist)
        // Blocks until the first search finishes or times out.
        val hits = lrSearches(searches)
        // Waits up to 12 s for the exact get; a timeout or failure leaves exactAns null.
        val exactAns = exact?.let { runCatching { it.get(12, TimeUnit.SECONDS) }.getOrNull() }
        // Score = closeness (5/3/1/0) + title (4 exact, 2 contained) + artist (3), + 3 for
        // word-tagged or 2 for synced lyrics, − 3 if starred; e.g. 5+4+3+2 = 14.
        fun pick(found: List<JSONObject>): Pair<JSONObject?, Int> {
            val ti = norm(title); val ai = norm(artist); val ci = norm(core)
            var best: JSONObject? = null; var score = 0
            for (o in found) {
                val dur = o.optDouble("duration", 0.0)
                val gap = if (durationMs > 0 && dur > 0) abs(dur - durationMs) else null
                // Candidates more than 12 away from durationMs are dropped outright; an unknown
                // length keeps them with 0 closeness.
                if (gap != null && gap > SAME_RECORDING + 10) continue
                val close = when {
                    gap == null -> 0; gap <= SAME_RECORDING -> 5; gap <= SAME_RECORDING + 3 -> 3
                    else -> 1
                }
                val tn = norm(o.optString("trackName"))
                val an = norm(o.optString("artistName"))
                // A title equal to the stripped core also counts as exact.
                val exactTitle = tn == ti || (ci.isNotEmpty() && tn == ci)
                val sc = when {
                    exactTitle -> 4
                    tn.isNotEmpty() && ti.isNotEmpty() && (ti.contains(tn) || tn.contains(ti)) -> 2
                    else -> continue
                }
                val sameArtist = ai.isNotEmpty() && an.isNotEmpty() && (ai.contains(an) || an.contains(ai))
                val total = close + sc +
                        if (sameArtist) 3 else if (exactTitle && gap != null && gap <= SAME_RECORDING) 0 else continue
                // The literal text "null" is treated as empty.
                val lyric = o.optString("syncedLyrics", "").nul()
                val withLyrics = if (lyric.isNotBlank()) total + (if (WORD_TAG.containsMatchIn(lyric)) 3 else 2)
                else total
                val plain = lyric.ifBlank { o.optString("plainLyrics", "") }
                // Starred words are looked for in the synced text, or in the plain text when there
                // is none.
                val masked = if (maskedCount(plain) == 0) 0 else 3
                val ranked = withLyrics - masked
                // Strictly greater, and score starts at 0, so a candidate needs a positive total
                // and the first of equal totals is kept.
                if (ranked > score) { score = ranked; best = o }
            }
            return best to score
        }
        var (best, bestScore) = pick(hits)
        val wanted = exactAns?.synced == true
        // Needs synced lyrics and a pick score of at least 6, the same bar that lrAnswer's input
        // must pass below.
        val done = best?.optString("syncedLyrics", "")?.nul()?.isNotBlank() == true && bestScore >= 6
        // Variant searches run only when neither the exact get nor the first search gave usable
        // synced lyrics.
        if (!wanted && !done) {
            // no good synced match yet: try other spellings of title and artist
            val alt = mutableListOf<Map<String, String>>()
            alt += mapOf("q" to "$artist $title".trim())
            if (!core.equals(title, true)) alt += mapOf("track_name" to core, "artist_name" to artist)
            if (artistFull.isNotBlank() && !artistFull.equals(artist, true))
                alt += mapOf("track_name" to title, "artist_name" to artistFull)
            alt += mapOf("q" to core)
            // Re-picks over the first hits and the variant hits together, so the first search's
            // best can still win.
            val (second, secondScore) = pick(hits + lrSearches(alt))
            best = second; bestScore = secondScore
        }
        // synced lyrics of a recording with a different length are kept only as plain text
        var ans = lrAnswer(if (bestScore >= 6) best else null)
        val found = ans
        // E.g. a synced pick of length 215 against durationMs 210 (5 > 2) becomes plain text from
        // plainLyrics or, if that is empty, from its line texts, losing words and length.
        if (found != null && found.synced && durationMs > 0 && found.length > 0 &&
                abs(found.length - durationMs) > SAME_RECORDING
        ) {
            ans = Ans("LRCLIB").also {
                it.text = found.text.ifBlank { found.lines.joinToString("\n") { line -> line.text } }
            }
        }
        // A synced exact answer wins unless the search found synced lyrics with fewer starred
        // words. An exact answer of any kind beats a searched plain one. Otherwise the search
        // result wins, falling back to exactAns.
        return when {
            exactAns != null && exactAns.synced &&
                    (ans == null || !ans.synced || masks(ans) >= masks(exactAns)) -> exactAns
            ans?.plain == true && exactAns != null -> exactAns      // the exact match beats a searched plain one
            else -> ans ?: exactAns
        }
    }

    /**
     * Null input gives null.
     */
    private fun lrAnswer(o: JSONObject?): Ans? {
        o ?: return null
        return Ans("LRCLIB").also {
            // This return leaves lrAnswer itself, so an instrumental answer skips the takeIf
            // filter.
            if (o.optBoolean("instrumental")) { it.instrumental = true; return it }
            val synced = o.optString("syncedLyrics", "").nul()
            it.lines = parseLrc(synced)
            it.words = WORD_TAG.containsMatchIn(synced)
            it.text = o.optString("plainLyrics", "").nul().trim()
            // duration from the response becomes length, which find compares with durationMs.
            it.length = o.optDouble("duration", 0.0)
        }.takeIf { it.synced || it.plain }
    }

    /** Runs the searches on the side pool; keeps up to 30 hits from each, without repeats. */
    private fun lrSearches(queries: List<Map<String, String>>): List<JSONObject> {
        // All queries are submitted before any is awaited, so they run in parallel on side.
        val asks = queries.map { p ->
            side.submit(Callable {
                runCatching { lrAsk("search", p) as? JSONArray }.getOrNull()
            })
        }
        // Deduplicates hits by LRCLIB's id field across all queries.
        val seen = HashSet<Long>()
        val out = mutableListOf<JSONObject>()
        for (a in asks) {
            // A query that fails or takes over 12 s is skipped.
            val arr = runCatching { a.get(12, TimeUnit.SECONDS) }.getOrNull() ?: continue
            // At most the first 30 results of each query are kept.
            for (i in 0 until minOf(30, arr.length()))
                arr.optJSONObject(i)?.takeIf { seen.add(it.optLong("id", i + 1L * seen.size * 1_000_000)) }
                        ?.let(out::add)
        }
        return out
    }

    /**
     * Blank parameters are left out of the query string.
     */
    private fun lrAsk(endpoint: String, params: Map<String, String>): Any? {
        val qs = params.filterValues { it.isNotBlank() }.entries.joinToString("&") {
            "${it.key}=${enc(it.value)}"
        }
        // Net.get's result is taken apart as a status code and the body text.
        val (code, body) = Net.get(
                "https://lrclib.net/api/$endpoint?$qs", mapOf("Lrclib-Client" to "Afterglow-Android/1.7"))
        // 404 means not found and maps to null; any other non-200 code throws.
        if (code == 404) return null
        if (code != 200) throw IOException("LRCLIB $code")
        return when {
            // The body is parsed as an array or an object depending on its first non-blank
            // character.
            body.trimStart().startsWith("[") -> JSONArray(body)
            else -> JSONObject(body)
        }
    }

    // ------------------------------------------------------------------ Musixmatch

    private object Mxm {
        private const val BASE = "https://apic-desktop.musixmatch.com/ws/1.1"
        /**
         * Shared across threads; set for ten minutes after a failed token fetch, so lookups fail
         * at once instead of asking again.
         */
        @Volatile private var blockedUntil = 0L

        /**
         * A cached token is reused while its until lies ahead; the return inside runCatching exits
         * token directly, and a missing or broken file falls through.
         */
        private fun token(ctx: Context): String {
            val file = File(ctx.cacheDir, "mxm-token.json")
            runCatching {
                val t = JSONObject(file.readText())
                if (t.optLong("until") > System.currentTimeMillis() && t.optString("token").isNotEmpty())
                    return t.getString("token")
            }
            // Throws without any request while the back-off is active.
            if (System.currentTimeMillis() < blockedUntil) throw IOException("Musixmatch asked to wait")
            val (status, body) = call(ctx, "token.get", mapOf("user_language" to "en"), withToken = false)
            val got = (body as? JSONObject)?.optString("user_token") ?: ""
            // A non-200 API status, an empty token, or a token containing that marker all count as
            // no token.
            if (status != 200 || got.isEmpty() || got.contains("UpgradeOnlyUpgradeOnly")) {
                // back off for a while so every lookup doesn't ask again
                blockedUntil = System.currentTimeMillis() + 10 * 60_000
                throw IOException("no Musixmatch token")
            }
            // The token is cached for MISS_MS; a write failure is ignored.
            runCatching {
                file.writeText(JSONObject().put("token", got)
                        .put("until", System.currentTimeMillis() + MISS_MS).toString())
            }
            return got
        }

        /**
         * Adds app_id, a millisecond timestamp t and, unless fetching the token itself, usertoken,
         * which may fetch a token first. HTTP errors throw. Otherwise it returns the API's own
         * header status_code with the message body.
         */
        private fun call(ctx: Context, action: String, params: Map<String, String>,
                         withToken: Boolean = true): Pair<Int, Any?> {
            val p = params.toMutableMap()
            p["app_id"] = "YOUR_MUSIXMATCH_APP_ID"
            p["t"] = System.currentTimeMillis().toString()
            if (withToken) p["usertoken"] = token(ctx)
            val url = "$BASE/$action?${p.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }}"
            val (code, body) = Net.get(url, mapOf("Cookie" to "AWSELBCORS=0; AWSELB=0",
                    "User-Agent" to BROWSER))
            if (code != 200) throw IOException("Musixmatch $code")
            // A response without message yields status 0 and a null body.
            val msg = JSONObject(body).optJSONObject("message") ?: JSONObject()
            val status = msg.optJSONObject("header")?.optInt("status_code") ?: 0
            // A 401 from the API deletes the cached token, so the next call fetches a fresh one.
            if (status == 401 && withToken) File(ctx.cacheDir, "mxm-token.json").delete()
            return status to msg.opt("body")
        }

        /**
         * Returns null unless the matched track's name is close to the title and, when both are
         * known, its track_length is within SAME_RECORDING of durationMs.
         */
        fun find(ctx: Context, title: String, artist: String, durationMs: Long): Ans? {
            val (status, raw) = call(ctx, "matcher.track.get", mapOf("q_track" to title, "q_artist" to artist))
            val track = (raw as? JSONObject)?.optJSONObject("track")
            if (status != 200 || track == null) return null

            if (!close(track.optString("track_name"), title)) return null

            val secs = track.optDouble("track_length", 0.0)
            if (durationMs > 0 && secs > 0 && abs(secs - durationMs) > SAME_RECORDING) return null
            // An instrumental flag of 1 returns at once, before any lyrics request.
            if (track.optInt("instrumental") == 1) return Ans("Musixmatch").apply { instrumental = true }
            val id = track.optLong("track_id").toString()

            // word-timed lyrics first, then line-timed subtitles
            if (track.optInt("has_richsync") == 1) {
                // Word-timed lyrics are asked for first; subtitles are tried only if this yields
                // no lines.
                val (rc, rb) = call(ctx, "track.richsync.get", mapOf("track_id" to id))
                val blob = (rb as? JSONObject)?.optJSONObject("richsync")?.optString("richsync_body") ?: ""
                // Parse errors in the richsync blob are swallowed and fall through to subtitles.
                if (rc == 200 && blob.isNotBlank()) runCatching {
                    val arr = JSONArray(blob)
                    val lines = (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        // ts is multiplied by 1000 into ms; entries missing ts (default -1) are
                        // dropped.
                        val start = o.optDouble("ts", -1.0).takeIf { !(it < 0) } ?: return@mapNotNull null
                        val syllables = o.optJSONArray("l") ?: JSONArray()
                        val words = (0 until syllables.length()).mapNotNull { j ->
                            val w = syllables.optJSONObject(j) ?: return@mapNotNull null
                            // Each syllable's o is added to the line's ts, so ts 12.5 with o 0.75
                            // gives 13250 ms.
                            Pair((1000 * (start + w.optDouble("o", 0.0))).toLong(), w.optString("c"))
                        }.filter { it.second.isNotEmpty() }
                        // Line text comes from x, with whitespace runs collapsed to one space.
                        Line((start * 1000).toLong(), o.optString("x").replace(Regex("\\s+"), " ").trim(), words)
                    }.sortedBy { it.ms }
                    // words is set only on this path; subtitle answers stay line-timed.
                    if (lines.isNotEmpty()) return Ans("Musixmatch").apply {
                        this.lines = lines; words = true; length = secs
                    }
                }
            }

            if (track.optInt("has_subtitles") == 1) {
                val (sc, sb) = call(ctx, "track.subtitle.get", mapOf("track_id" to id, "subtitle_format" to "lrc"))
                val lrc = (sb as? JSONObject)?.optJSONObject("subtitle")?.optString("subtitle_body") ?: ""
                // A non-200 API status leaves no lines, so the method returns null.
                val lines = if (sc == 200) parseLrc(lrc) else emptyList()
                if (lines.isNotEmpty()) return Ans("Musixmatch").apply { this.lines = lines; length = secs }
            }
            return null
        }
    }

    // ------------------------------------------------------------------ NetEase
    /** GET on NetEase's web API, as a browser would ask. */
    private fun neGet(path: String): JSONObject {
        // Non-200 responses throw, which counts as a failed source in find.
        val (code, body) = Net.get("https://music.163.com$path",
                mapOf("Referer" to "https://music.163.com/", "User-Agent" to BROWSER))
        if (code != 200) throw IOException("NetEase $code")
        return JSONObject(body)
    }

    /**
     * Searches "title artist", then title alone; with a blank artist the set keeps one query. The
     * first song whose name, artist and length fit is taken.
     */
    private fun netease(title: String, artist: String, durationMs: Long): Ans? {
        var pick: JSONObject? = null                          // the matching song
        for (q in linkedSetOf("$title $artist".trim(), title)) {   // "title artist", then "title"
            val songs = neGet("/api/search/get/web?s=${enc(q)}&type=1&offset=0&limit=10")
                    .optJSONObject("result")?.optJSONArray("songs") ?: continue
            pick = (0 until songs.length()).firstNotNullOfOrNull { i ->
                val o = songs.optJSONObject(i) ?: return@firstNotNullOfOrNull null
                // Artist names come from artists or ar, joined with spaces.
                val who = (o.optJSONArray("artists") ?: o.optJSONArray("ar") ?: JSONArray())
                        .let { a -> (0 until a.length()).joinToString(" ") { a.optJSONObject(it)?.optString("name") ?: "" } }
                o.takeIf {
                    if (!close(it.optString("name"), title)) return@takeIf false
                    // Only the part of artist before its first comma is compared.
                    if (artist.isNotBlank() && !close(who, artist.split(",").first())) return@takeIf false
                    // duration is read when present, otherwise dt, and divided by 1000 before
                    // comparing with durationMs.
                    val secs = if (it.has("duration")) it.optDouble("duration") else it.optDouble("dt", 0.0)
                    !(durationMs > 0 && secs > 0 && abs(secs / 1000 - durationMs) > SAME_RECORDING)
                }
            }
            if (pick != null) break
        }
        val song = pick ?: return null
        val secs = (if (song.has("duration")) song.optDouble("duration")
        else song.optDouble("dt", 0.0)) / 1000

        // The id of the chosen song is the only variable part of the lyric request.
        val lv = neGet("/api/song/lyric/v1?id=${song.optLong("id")}&cp=false&tv=0&lv=0&rv=0&kv=0&yv=0&ytv=0&yrv=0")

        // yrc: word-timed lines
        val yrc = lv.optJSONObject("yrc")?.optString("lyric", "") ?: ""
        val lines = yrc.lines().mapNotNull { raw ->
            val m = Regex("^\\[(\\d+),(\\d+)](.*)$").find(raw.trim()) ?: return@mapNotNull null
            fun clean(s: String) = s.replace(Regex("\\(\\d+,\\d+,\\d+\\)"), "").replace(Regex("\\s+"), " ").trim()
            val text = clean(m.groupValues[3])
            // Empty and credit lines are dropped from yrc as well.
            if (text.isEmpty() || CREDIT.containsMatchIn(text)) return@mapNotNull null
            val words = Regex("\\((\\d+),(\\d+),\\d+\\)([^(]*)").findAll(m.groupValues[3])
                    .map { it.groupValues[1].toLong() to it.groupValues[3] }
                    .filter { it.second.isNotEmpty() }.toList()
            Line(m.groupValues[1].toLong(), text, words)
        }.sortedBy { it.ms }
        // Word-timed yrc lines win over lrc whenever any survive.
        if (lines.isNotEmpty()) return Ans("NetEase").apply {
            this.lines = lines; words = true; length = secs
        }

        // lrc: line-timed, without credit lines
        val lrc = lv.optJSONObject("lrc")?.optString("lyric", "") ?: ""
        // Falls back to line-timed lrc, with credit lines removed.
        val plain = parseLrc(lrc).filter { !CREDIT.containsMatchIn(it.text) }
        if (plain.isNotEmpty()) return Ans("NetEase").apply { this.lines = plain; length = secs }
        return null
    }

    // ------------------------------------------------------------------ YouTube Music
    /** POST to YouTube Music's internal API as the given client. */
    private fun ytPost(endpoint: String, client: String, version: String, body: JSONObject): JSONObject {
        // The passed body is changed in place by adding the client context.
        body.put("context", JSONObject().put("client",
                JSONObject().put("clientName", client).put("clientVersion", version).put("hl", "en")))
        val request = Request.Builder()
                .url("https://music.youtube.com/youtubei/v1/$endpoint?prettyPrint=false")
                .header("User-Agent", Net.USER_AGENT)
                .header("Origin", "https://music.youtube.com")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // A non-success status throws; a missing body parses as an empty object.
        Net.client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("YouTube Music ${it.code}")
            return JSONObject(it.body?.string() ?: "{}")
        }
    }

    /**
     * Tries three steps in order: find the lyrics browse id, ask for timed lyrics, then ask for
     * the plain lyrics shelf.
     */
    private fun youtube(videoId: String): Ans? {
        // 1) the lyrics browse id from the watch page's lyrics tab
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Version string of the form 1.yyyyMMdd.01.00, using the current UTC date.
        val clientVersion = "1." + day.format(Date()) + ".01.00"
        val wn = ytPost("next", "WEB_REMIX", clientVersion,
                JSONObject().put("videoId", videoId).put("playlistId", "RDAMVM$videoId")
                        .put("isAudioOnly", true).put("enablePersistentPlaylistPanel", true)
                        .put("tunerSettingValue", "AUTOMIX_SETTING_NORMAL")
                        .put("watchEndpointMusicSupportedConfigs", JSONObject().put("watchEndpointMusicConfig",
                                JSONObject().put("hasPersistentPlaylistPanel", true)
                                        .put("musicVideoType", "MUSIC_VIDEO_TYPE_ATV"))))
        val tab = wn.optJSONObject("contents")
                ?.optJSONObject("singleColumnMusicWatchNextResultsRenderer")
                ?.optJSONObject("tabbedRenderer")
                ?.optJSONObject("watchNextTabbedResultsRenderer")
                ?.optJSONArray("tabs") ?: return null
        // If several tabs point to a lyrics page, the last browseId wins; none gives null.
        val browseId = (0 until tab.length()).mapNotNull { i ->
            tab.optJSONObject(i)?.optJSONObject("tabRenderer")?.optJSONObject("endpoint")
                    ?.optJSONObject("browseEndpoint")?.takeIf {
                        it.optJSONObject("browseEndpointContextSupportedConfigs")
                                ?.optJSONObject("browseEndpointContextMusicConfig")
                                ?.optString("pageType") == "MUSIC_PAGE_TYPE_TRACK_LYRICS"
                    }?.optString("browseId")
        }.lastOrNull().orEmpty()
        if (browseId.isEmpty()) return null

        // 2) the timed lyrics from ANDROID_MUSIC (synced)
        runCatching {
            // Any failure in this step is swallowed and falls through to step 3.
            val lyrics = ytPost("browse", "ANDROID_MUSIC", "7.21.50", JSONObject().put("browseId", browseId))
                    .optJSONObject("contents")
                    ?.optJSONObject("elementRenderer")?.optJSONObject("newElement")
                    ?.optJSONObject("type")?.optJSONObject("componentType")
                    ?.optJSONObject("model")?.optJSONObject("timedLyricsModel")
                    ?.optJSONObject("lyricsData")
            val timed = lyrics?.optJSONArray("timedLyricsData")
            if (timed != null && timed.length() > 0) {
                // The source name comes from sourceMessage with a leading "source:" label
                // stripped, defaulting to "YouTube Music"; any name other than the three scored
                // sources adds 0 in score.
                val source = (lyrics?.optString("sourceMessage", "") ?: "")
                        .replace(Regex("^\\s*source\\s*:\\s*", RegexOption.IGNORE_CASE), "")
                        .ifBlank { "YouTube Music" }
                // Entries without a parseable startTimeMilliseconds are skipped; the rest keep
                // response order.
                val lines = (0 until timed.length()).mapNotNull { i ->
                    val o = timed.optJSONObject(i)
                    val ms = o?.optJSONObject("cueRange")?.optString("startTimeMilliseconds")?.toLongOrNull()
                            ?: return@mapNotNull null
                    Line(ms, o.optString("lyricLine"))
                }
                // A return inside runCatching leaves youtube directly.
                if (lines.isNotEmpty()) return Ans(source).apply { this.lines = lines }
                // no cue times: keep the text as plain
                val text = (0 until timed.length())
                        .joinToString("\n") { timed.optJSONObject(it)?.optString("lyricLine") ?: "" }.trim()
                // Used only when no entry had a cue time.
                if (text.isNotEmpty()) return Ans(source).apply { this.text = text }
            }
        }

        // 3) otherwise the plain lyrics shelf from WEB_REMIX
        val lt = ytPost("browse", "WEB_REMIX", clientVersion, JSONObject().put("browseId", browseId))
                .optJSONObject("contents")?.optJSONObject("sectionListRenderer")
                ?.optJSONArray("contents")?.optJSONObject(0)
                ?.optJSONObject("musicDescriptionShelfRenderer") ?: return null
        // Only the first run of the description is taken as the lyrics.
        val text = lt.optJSONObject("description")?.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
                ?: ""
        if (text.isBlank()) return null
        val source = (lt.optJSONObject("footer")?.optJSONArray("runs")?.optJSONObject(0)?.optString("text")
                ?: "").replace(Regex("^\\s*source\\s*:\\s*", RegexOption.IGNORE_CASE), "")
                .ifBlank { "YouTube Music" }
        // The answer is plain, so score gives it at most 10 plus no source bonus.
        return Ans(source).apply { this.text = text.trim() }
    }

    // ------------------------------------------------------------------ shared

    /** LRC text to synced lines, with [offset:] applied and inline word times kept. */
    private fun parseLrc(lrc: String): List<Line> {
        // The [offset:] value is subtracted from every time and results are clamped at 0; offset
        // +500 moves [00:01.20] from 1200 to 700.
        val offset = Regex("\\[offset:\\s*([+-]?\\d+)]", RegexOption.IGNORE_CASE)
                .find(lrc)?.groupValues?.get(1)?.toLongOrNull() ?: 0
        val out = mutableListOf<Line>()
        for (raw in lrc.lines()) {
            // Lines without a time tag, such as metadata headers, are skipped.
            val tags = TAG.findAll(raw).toList()  // a line may carry several time tags
            if (tags.isEmpty()) continue
            // body keeps the word tags so word times can be cut out of it; text has them removed.
            val body = raw.replace(TAG, "")
            val text = body.replace(WORD_TAG, "").replace(Regex("\\s+"), " ").trim()
            // word times: each word runs up to the next word tag
            val words = mutableListOf<Pair<Long, String>>()
            // Same pattern as WORD_TAG, but capturing minutes, seconds and fraction.
            val marks = Regex("<(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?>").findAll(body).toList()
            for ((i, m) in marks.withIndex()) {
                // Each word runs up to the next word tag or the end of the line, so "<00:01.00>Hi
                // <00:01.50>there" gives (1000,"Hi ") and (1500,"there").
                val end = if (i + 1 < marks.size) marks[i + 1].range.first else body.length
                val part = body.substring(m.range.last + 1, end)
                if (part.isNotEmpty())
                    words.add(maxOf(0, tagMs(m.groupValues[1], m.groupValues[2], m.groupValues[3]) - offset) to part)
            }
            // A line with several time tags is repeated once per tag, and keeps its word times
            // only when it has exactly one tag.
            for (tag in tags) {
                val at = maxOf(0, tagMs(tag.groupValues[1], tag.groupValues[2], tag.groupValues[3]) - offset)
                out += Line(at, text, if (tags.size == 1) words else emptyList())
            }
        }
        // Sorting puts lines repeated through several tags into time order.
        return out.sortedBy { it.ms }
    }

    /**
     * The fraction is padded or cut to three digits: "5" is 500, "12" is 120, and empty is 0; e.g.
     * 01:02.34 gives 60000+2000+340 = 62340.
     */
    private fun tagMs(min: String, sec: String, frac: String): Long =
            min.toLong() * 60_000 + sec.toLong() * 1_000 +
                    frac.ifEmpty { "0" }.padEnd(3, '0').take(3).toLong()

    /**
     * Lowercases and turns each run of non-letter, non-digit characters into one space, e.g.
     * "Don't Stop!" becomes "don t stop".
     */
    private fun norm(s: String?) = (s ?: "").lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim().replace(Regex("\\s+"), " ")

    private fun close(a: String, b: String): Boolean {
         val x = norm(a)
         val y = norm(b)
        // Containment in either direction counts, and an empty side never matches.
        return x.isNotEmpty() && y.isNotEmpty() && (x == y || x.contains(y) || y.contains(x))
    }

    /** Title without bracketed extras for variant searches. Live, remix and similar markers are kept. */
    private fun bare(title: String): String {
        // With a live/remix-type marker, only brackets that name remaster, version, edit and the
        // like are removed.
        val letStay = Regex("\\b(live|acoustic|remix|demo|unplugged|instrumental|cover)\\b", RegexOption.IGNORE_CASE)
                .containsMatchIn(title)
        // E.g. "Song (Live) (Remastered)" becomes "Song (Live)".
        val trimmed = if (letStay) {
            title.replace(Regex("\\s*[(\\[][^)\\]]*\\b(remaster(ed)?|version|edit|mono|stereo|deluxe|bonus)\\b[^)\\]]*[)\\]]",
                    RegexOption.IGNORE_CASE), "")
        } else {
            // Without such a marker every bracket and any " - suffix" go, so "Song (2011 Remaster)
            // - Radio Edit" becomes "Song".
            title.replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]"), "")
                    .replace(Regex("\\s+[-–—]\\s+.*$"), "")
        }
        // Quote marks are removed; an empty result falls back to the original title.
        return trimmed.replace(Regex("[\"“”]"), "").trim().ifEmpty { title }
    }

    // ------------------------------------------------------------------ mask
    /**
         Some sources censor swear words with stars. These are the words a starred word is matched against.
        */
    private val SWEARS = listOf(
            "fuck", "fucking", "fuckin", "fucked", "fucker", "fuckers", "fucks",
            "motherfucker", "motherfuckers", "motherfucking", "motherfuckin",
            "shit", "shits", "shitty", "bullshit", "bitch", "bitches", "bitchin",
            "nigga", "niggas", "ass", "asses", "asshole", "damn", "goddamn",
            "dick", "dicks", "pussy", "pussies", "hoe", "hoes", "whore",
            "cock", "cunt", "slut", "bastard", "piss", "pissed", "crap",
            "prick", "tits", "titties", "wanker", "twat",
    )
    /**
     * A word with at least one star and only letters and stars around it, e.g. "f**k" or "****".
     */
    private val MASKED = Regex("[A-Za-z]*\\*[A-Za-z*]*")

    /** Replaces each starred word with the first swear it fits, keeping its case. */
    private fun unmask(text: String): String = text.replace(MASKED) { m ->
        val word = m.value
        // Lowercased copy is what gets matched; word keeps the original case for restoring it.
        val copy = word.lowercase()
        // A match made only of stars is left as it is.
        if ('*' in copy && copy.none { it.isLetter() }) return@replace word   // no letters to go by
        // Lengths must be equal, stars fit any letter and letters must match exactly; the first
        // fitting entry in list order wins.
        val stem = SWEARS.find { swear ->
            swear.length == copy.length &&
                    copy.mapIndexed { j, c -> c == '*' || c == swear[j] }.all { it }
        } ?: return@replace word
        // "F**K" gives "FUCK" and "F**k" gives "Fuck"; a single capital letter counts as a
        // capitalised word, not as all caps.
        when {
            // all caps stays all caps
            word.filter { it.isLetter() }.let { it.length > 1 && it.all(Char::isUpperCase) } ->
                stem.uppercase()
            word[0].isUpperCase() -> stem.replaceFirstChar { it.uppercase() }
            else -> stem
        }
    }

    /** Number of starred words left in an answer. */
    private fun masks(a: Ans): Int =
            maskedCount(a.text) + a.lines.sumOf { maskedCount(it.text) }

    /**
     * Counts matches that hold a letter or at least two stars, so a lone "*" is ignored but "**"
     * counts.
     */
    private fun maskedCount(text: String): Int = MASKED.findAll(text).count {
        val w = it.value
        w.any(Char::isLetter) || w.count { c -> c == '*' } >= 2
    }

    /**
     * Query values are form-encoded as UTF-8, so spaces become "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Treats null and the literal text "null" as empty.
     */
    private fun String?.nul() = if (this == "null") "" else orEmpty()
}
