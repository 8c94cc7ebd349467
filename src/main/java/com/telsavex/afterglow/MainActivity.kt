package com.telsavex.afterglow

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.webkit.WebViewAssetLoader
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the web UI in a WebView and bridges it to the playback service's media session.
 */
class MainActivity : ComponentActivity() {

    private lateinit var frame: FrameLayout
    private lateinit var web: WebView

    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private val main = Handler(Looper.getMainLooper())

    private var pageReady = false
    /** Commands that arrived before the service answered. Flushed on connect. */
    private val waiting = ArrayList<JSONObject>()
    private var lastQueueKey: String = ""
    @Volatile private var lastState: String = "{}"   // read from the JavaScript bridge thread
    private var pendingPair: String? = null
    private var insets = JSONObject().put("top", 0).put("bottom", 0).put("left", 0).put("right", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        takePair(intent)
        Share.take(this, intent)

        frame = FrameLayout(this)
        // The window behind the page, until the page has painted.
        frame.setBackgroundColor(Color.parseColor("#121212"))

        web = WebView(this)
        web.setBackgroundColor(Color.parseColor("#121212"))
        frame.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(frame)

        web.settings.apply {
            textZoom = Prefs.textZoom(this@MainActivity)
            javaScriptEnabled = true
            domStorageEnabled = true
            // The page is served from the assets; it needs no file or content access.
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
        }
        web.isVerticalScrollBarEnabled = false
        web.overScrollMode = View.OVER_SCROLL_NEVER
        // Raster content just outside the viewport ahead of scrolling.
        web.settings.offscreenPreRaster = true
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)

        val assets = WebViewAssetLoader.Builder()
            .setDomain(Api.HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url
                if (url.host == Api.HOST) Share.handle(applicationContext, url)?.let { return it }
                if (url.host == Api.HOST &&
                    (url.path ?: "").startsWith("/api/")) {
                    return Api.handle(applicationContext, url)
                }
                if (url.host == Api.HOST &&
                    (url.path ?: "").startsWith("/files/media/")) {
                    return Api.file(applicationContext, request)
                }
                return assets.shouldInterceptRequest(url)
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Our own host stays in the app; any other link opens outside it.
                if (request.url.host == Api.HOST) return false
                openOutside(request.url.toString())
                return true
            }
            override fun onPageFinished(view: WebView, url: String) {
                pageReady = true
                pushInsets()
                pushState(full = true)
                pushPair()
                Share.takeJs()?.let(::js)
            }
        }

        web.addJavascriptInterface(Bridge(), "Afterglow") // name must match the page's handshake
        ViewCompat.setOnApplyWindowInsetsListener(frame) { v, wi ->
            val bars = wi.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout())
            val ime = wi.getInsets(WindowInsetsCompat.Type.ime())
            // Insets come as raw pixels; the page wants CSS px.
            val dpr = resources.displayMetrics.density
            // The edge-to-edge WebView is padded by the keyboard's height here, since
            // nothing else shrinks it.
            val imeBottom = if (ime.bottom > bars.bottom) ime.bottom else 0
            v.setPadding(0, 0, 0, imeBottom)
            insets = JSONObject()
                .put("top", bars.top / dpr)
                .put("bottom", if (imeBottom > 0) 0f else bars.bottom / dpr)
                .put("left", bars.left / dpr)
                .put("right", bars.right / dpr)
                .put("keyboard", imeBottom > 0)
            pushInsets()
            WindowInsetsCompat.CONSUMED
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!pageReady) { moveTaskToBack(true); return }
                // The page handles Back itself if it can; otherwise the task goes to the background.
                web.evaluateJavascript("window.agBack?String(!!window.agBack()):'false'") { result ->
                    val handled = result?.trim('"') == "true"
                    if (!handled) moveTaskToBack(true)
                }
            }
        })

        web.loadUrl("https://${Api.HOST}/assets/web/index.html")
        Thread { tidyMedia() }.start()
    }

    // The display name of a picked document, or empty.
    private fun nameOf(uri: Uri): String = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
            null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) ?: "" else ""
        } ?: ""
    } catch (_: Exception) { "" }

    // File extensions taken as video.
    private val videoExts =
        setOf("mp4", "m4v", "mov", "mkv", "webm", "avi", "wmv", "flv", "3gp", "3g2",
            "mpg", "mpeg", "mpe", "ts", "m2ts", "mts", "vob", "ogv", "asf", "f4v", "divx")

    private fun looksLikeVideo(type: String, ext: String, head: ByteArray): Boolean {
        if (type.startsWith("video/") || videoExts.contains(ext)) return true
        if (head.size < 16) return false
        val h = String(head, Charsets.ISO_8859_1)
        if (h.substring(4, 8) == "ftyp")
            return h.substring(8, 12) !in pictureBrands   // a still-picture brand is a picture
        return h.startsWith("\u001aE\u00df\u00a3") ||
            (h.startsWith("RIFF") && h.substring(8, 12) == "AVI ") ||
            h.startsWith("\u0000\u0000\u0001\u00ba") || h.startsWith("OggS") || h.startsWith("FLV\u0001") ||
            h.startsWith("0&\u00b2u") || h.startsWith("G@\u0000")
    }

    /** Reads what the person chose and stores it in the media folder: a GIF as picked,
     *  a video through keepVideo, anything else as a downscaled JPEG. */
    private fun keep(uri: Uri, kind: String, id: String): JSONObject {
        val type = (contentResolver.getType(uri) ?: "").lowercase()
        val ext = nameOf(uri).substringAfterLast('.', "").lowercase()
        val head = try {
            contentResolver.openInputStream(uri)?.use { r ->
                ByteArray(32).let { it.copyOf(maxOf(0, r.read(it))) }
            } ?: ByteArray(0)
        } catch (_: Exception) { ByteArray(0) }

        val dir = Api.mediaDir(this)
        val stem = UUID.randomUUID().toString().replace("-", "").take(20)

        val gif = type == "image/gif" || ext == "gif" ||
            (head.size >= 4 && String(head, 0, 4, Charsets.ISO_8859_1) == "GIF8")

        if (gif) {
            // Kept as picked, not decoded, so its frames survive.
            val f = File(dir, "$stem.gif")
            contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            return JSONObject()
                .put("url", "https://${Api.HOST}/files/media/${f.name}")
                .put("video", false)
        }

        if (!looksLikeVideo(type, ext, head)) {
            downscale(uri, stem, dir)?.let { return it }
            // Not readable as a picture: where video is allowed, try it as one.
            if (kind != "image") keepVideo(uri, kind, id, stem, dir, type)
                .let { if (!it.has("error")) return it }
            return JSONObject().put("error", "That picture could not be read.")
        }
        if (kind == "image")
            return JSONObject().put("error", "Choose a picture.")

        return keepVideo(uri, kind, id, stem, dir, type)
    }

    private fun keepVideo(uri: Uri, kind: String, id: String, stem: String,
                          dir: File, type: String): JSONObject {
        // Tell the page work has started, then pass on the conversion's progress.
        val seed = JSONObject().put("kind", kind).put("id", id)
        main.post { js("window.agPicking&&window.agPicking(${seed})") }

        val mp4 = File(dir, stem + ".mp4")
        val made = Video.convert(this, uri, mp4) { p ->
            js("window.agPicking&&window.agPicking("
                + JSONObject(seed.toString()).put("progress", p.toInt()) + ")")
        }
        if (made == null)
            return JSONObject()
                .put("url", "https://${Api.HOST}/files/media/${mp4.name}")
                .put("video", true)

        if (type != "video/mp4" && type != "video/quicktime")
            return JSONObject().put("error", made)

        // Conversion failed: keep the file as it is, up to a size limit.
        val ext = if (!type.contains("quicktime")) "mp4" else "mov"
        val f = File(dir, "$stem.$ext")
        contentResolver.openInputStream(uri)!!.use { input ->
            f.outputStream().use { out ->
                val buf = ByteArray(1 shl 16); var total = 0L
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    total += n
                    if (total > 157286400L) {
                        out.close(); f.delete()
                        return JSONObject().put("error", "That video is too big (150 MB at most).")
                    }
                    out.write(buf, 0, n)
                }
            }
        }
        return JSONObject()
            .put("url", "https://${Api.HOST}/files/media/${f.name}")
            .put("video", true)
    }

    /** ISO-BMFF brands that are still pictures, not video. */
    private val pictureBrands = setOf(
        "heic", "heix", "hevc", "hevx", "heim", "heis", "hevs", "mif1", "avif", "avis")

    private fun downscale(
        uri: Uri, stem: String, dir: File,
    ): JSONObject? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            contentResolver.openInputStream(uri)!!
                .use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: Exception) { return null }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Decode already subsampled, so a large source is never held whole.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
        val prepared = try {
            contentResolver.openInputStream(uri)!!.use {
                BitmapFactory.decodeStream(it, null,
                    BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return null
        } catch (_: Exception) { return null }

        // At most 1600 px on the long side.
        val scale = minOf(1f, 1600f / max(prepared.width, prepared.height))
        val small = if (scale < 1f)
            Bitmap.createScaledBitmap(prepared,
                (prepared.width * scale).toInt(), (prepared.height * scale).toInt(), true)
        else prepared

        val out = File(dir, "$stem.jpg")
        out.outputStream().use { small.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        return JSONObject()
            .put("url", "https://${Api.HOST}/files/media/${out.name}")
            .put("video", false)
            .put("width", small.width).put("height", small.height)
    }

    /** Deletes media files the library does not mention once they are over an hour old. */
    private fun tidyMedia() {
        try {
            val library = Store.read(this, "library.json") ?: ""
            val dir = Api.mediaDir(this)
            val cutoff = System.currentTimeMillis()
            dir.listFiles()?.forEach { f ->
                // A recent file may be one the library has not saved yet.
                if (!library.contains(f.name) && cutoff - f.lastModified() > 60 * 60_000) f.delete()
            }
        } catch (_: Exception) {}
    }

    // ── service ──────────────────────────────────────────────────────────────────

    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        future = MediaController.Builder(this, token).buildAsync().also { f ->
            f.addListener({
                val c = try { f.get() } catch (_: Exception) { null } ?: return@addListener
                controller = c
                c.addListener(playerListener)
                waiting.forEach(::command)
                waiting.clear()
                pushState(full = true)
            }, ContextCompat.getMainExecutor(this))
        }
    }

    override fun onStop() {
        controller?.removeListener(playerListener)
        future?.let(MediaController::releaseFuture)
        future = null; controller = null
        super.onStop()
    }

    override fun onDestroy() {
        web.removeJavascriptInterface("Afterglow")
        web.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takePair(intent)
        Share.take(this, intent)
        pushPair()
        if (pageReady) Share.takeJs()?.let(::js)
    }

    private fun takePair(i: Intent?) {
        val uri = i?.data ?: return
        if (uri.scheme != "afterglow" || uri.host != "pair") return
        val host = uri.getQueryParameter("host") ?: return
        if (!LanHttp.isHome(host)) return
        pendingPair = JSONObject()
            .put("host", host)
            .put("port", uri.getQueryParameter("port")?.toIntOrNull() ?: 38472)
            .put("token", uri.getQueryParameter("token") ?: "")
            .put("name", uri.getQueryParameter("name") ?: "Computer")
            .toString()
    }

    private fun pushPair() {
        val j = pendingPair ?: return
        if (!pageReady) return
        pendingPair = null
        js("window.agPair&&window.agPair($j)")
    }

    /** Opens a link in whatever app handles it. */
    private fun openOutside(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            // Nothing handles it; there is nothing useful to do.
        }
    }

    // ── callbacks from the player ────────────────────────────────────────────────

    /** Every Player event passes through here. Debounced so a burst of events is one push. */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = pushSoon()
    }

    private fun pushSoon() { main.removeCallbacks(pushTask); main.postDelayed(pushTask, 40) }
    private val pushTask = Runnable { pushState(full = false) }

    /**
     * Everything the page's transport needs. The queue list is only serialized when it has
     * changed or a full push is asked for.
     */
    private fun pushState(full: Boolean) {
        val c = controller ?: return
        val o = JSONObject()

        val n = c.mediaItemCount
        val key = buildString { for (i in 0 until n) append(c.getMediaItemAt(i).mediaId).append(',') }
        if (full || key != lastQueueKey) {
            val q = JSONArray()
            for (i in 0 until n) q.put(c.getMediaItemAt(i).track().json())
            o.put("queue", q)
            lastQueueKey = key
        }

        // Play order from the current item, following shuffle.
        val order = JSONArray()
        val tl = c.currentTimeline
        if (!tl.isEmpty && n > 0) {
            var i = c.currentMediaItemIndex
            var guard = 0
            while (i != C.INDEX_UNSET && guard++ < n) {
                order.put(i)
                i = tl.getNextWindowIndex(i, Player.REPEAT_MODE_OFF, c.shuffleModeEnabled)
            }
        }

        o.put("count", n)
            .put("index", if (n > 0) c.currentMediaItemIndex else C.INDEX_UNSET)
            .put("order", order)
            .put("playing", c.isPlaying)
            .put("wants", c.playWhenReady)
            .put("loading", c.playbackState == Player.STATE_BUFFERING)
            .put("ended", c.playbackState == Player.STATE_ENDED)
            .put("pos", c.currentPosition.coerceAtLeast(0))
            .put("duration", if (c.duration != C.TIME_UNSET) c.duration else 0L)
            .put("at", System.currentTimeMillis())
            .put("speed", c.playbackParameters.speed.toDouble())
            .put("shuffle", c.shuffleModeEnabled)
            .put("repeat", when (c.repeatMode) {
                Player.REPEAT_MODE_ONE -> "one"
                Player.REPEAT_MODE_ALL -> "all"
                else -> "off"
            })

        // The page wants a sentence, not an exception.
        o.put("error", c.playerError?.let { "This song could not be played. ${it.cause?.message ?: ""}" })

        PlaybackService.instance?.let {
            o.put("sleepAt", it.sleepAt).put("sleepAfterSong", it.sleepAfterSong)
        }

        lastState = o.toString()
        js("window.agState&&window.agState($lastState)")
    }

    /** Tracks from a JSON array, skipping entries that do not parse. */
    private fun tracks(a: JSONArray?): List<Track> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { Track.from(a.optJSONObject(it)) }
    }

    private fun command(o: JSONObject) {
        val c = controller
        if (c == null) { waiting.add(o); return }
        when (o.optString("cmd")) {
            "play" -> {
                val items = tracks(o.optJSONArray("queue")).map(Track::mediaItem)
                if (items.isEmpty()) return
                // Shuffle is set before the items arrive, so the first transition uses it.
                if (o.has("shuffle")) c.shuffleModeEnabled = o.optBoolean("shuffle")
                c.setMediaItems(items,
                    o.optInt("index").coerceIn(0, items.size - 1), C.TIME_UNSET)
                c.prepare(); c.play()
            }
            "add" -> {
                val items = tracks(o.optJSONArray("tracks")).map(Track::mediaItem)
                if (items.isEmpty()) return
                when {
                    c.mediaItemCount == 0 -> { c.setMediaItems(items); c.prepare(); c.play() }
                    o.optBoolean("next") -> c.addMediaItems(c.currentMediaItemIndex + 1, items)
                    else -> c.addMediaItems(items)
                }
            }
            "pause" -> c.pause()
            "resume" -> resume(c)
            "toggle" -> if (c.playWhenReady && c.playbackState != Player.STATE_ENDED
                && c.playbackState != Player.STATE_IDLE) c.pause() else resume(c)
            "next" -> if (c.hasNextMediaItem()) c.seekToNextMediaItem()
            "prev" ->
                // Past three seconds, or with nothing before it, restart the song.
                if (c.currentPosition > 3000 || !c.hasPreviousMediaItem()) c.seekTo(0)
                else c.seekToPreviousMediaItem()
            "seek" -> c.seekTo(o.optLong("pos").coerceAtLeast(0))
            "jump" -> {
                val i = o.optInt("index")
                if (i in 0 until c.mediaItemCount) { c.seekTo(i, 0); resume(c) }
            }
            "shuffle" -> c.shuffleModeEnabled = o.optBoolean("on")
            "repeat" -> c.repeatMode = when (o.optString("mode")) {
                "one" -> Player.REPEAT_MODE_ONE
                "all" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
            "move" -> {
                val from = o.optInt("from", -1); val to = o.optInt("to", -1)
                if (from in 0 until c.mediaItemCount && to in 0 until c.mediaItemCount)
                    c.moveMediaItem(from, to)
            }
            "remove" -> {
                val i = o.optInt("index", -1)
                if (i in 0 until c.mediaItemCount) c.removeMediaItem(i)
            }
            "clearUpNext" -> {
                val from = c.currentMediaItemIndex + 1
                if (from < c.mediaItemCount) c.removeMediaItems(from, c.mediaItemCount)
            }
        }
        pushSoon()
    }

    private fun resume(c: MediaController) {
        if (c.playbackState == Player.STATE_IDLE) c.prepare()
        if (c.playbackState == Player.STATE_ENDED) c.seekToDefaultPosition()
        c.play()
    }

    private fun js(code: String) { if (pageReady) web.evaluateJavascript(code, null) }
    private fun pushInsets() { js("window.agInsets&&window.agInsets($insets)") }

    // ── the bridge the page calls ────────────────────────────────────────────────

    inner class Bridge {

        /** A player command from the page, run on the main thread. */
        @JavascriptInterface
        fun player(json: String) {
            val o = try { JSONObject(json) } catch (_: Exception) { return }
            main.post { command(o) }
        }

        @JavascriptInterface
        fun state(): String = lastState

        /** What this build is, for the page. */
        @JavascriptInterface
        fun info(): String = JSONObject()
            .put("version", "1.7")
            .put("build", 8)
            .put("insets", insets)
            .put("uptime", SystemClock.uptimeMillis())
            .toString()

        /** https links only. */
        @JavascriptInterface
        fun openUrl(url: String) {
            if (!url.startsWith("https://")) return
            main.post { openOutside(url) }
        }

        @JavascriptInterface
        fun sleep(minutes: Int) {
            main.post { PlaybackService.instance?.sleep(minutes); pushSoon() }
        }

        @JavascriptInterface
        fun setting(key: String, value: String) {
            Prefs.set(applicationContext, key, value)
            if (key == "textZoom") main.post {
                web.settings.textZoom = Prefs.textZoom(this@MainActivity)
            }
        }

        /** Opens the system picker. Its answer comes back through window.agPicked. */
        @JavascriptInterface
        fun pick(kind: String, id: String) {
            main.post {
                pendingPick = JSONObject().put("kind", kind).put("id", id)
                // Only "image" is limited to pictures; other kinds may also pick videos.
                val types = if (kind == "image") arrayOf("image/*")
                            else arrayOf("image/*", "video/*", "application/octet-stream")
                try { picker.launch(types) } catch (_: Exception) { pendingPick = null }
            }
        }

        /** Hands text to the system share sheet. */
        @JavascriptInterface
        fun share(text: String) {
            main.post {
                val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                try { startActivity(Intent.createChooser(i, null)) } catch (_: Exception) {}
            }
        }

        /** Whether the app is exempt from battery optimizations. */
        @JavascriptInterface
        fun batteryFree(): Boolean =
            (getSystemService(POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(packageName)

        @JavascriptInterface
        fun askBattery() {
            // Ask for the exemption directly; fall back to the settings list.
            main.post {
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (_: Exception) {
                    try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                    catch (_: Exception) {}
                }
            }
        }

        @JavascriptInterface
        fun download(idsJson: String) {
            val ids = try {
                val a = JSONArray(idsJson); List(a.length()) { a.optString(it) }
            } catch (_: Exception) { emptyList() }
            // Only well-formed ids.
            Media.save(applicationContext, ids.filter { it.matches(Track.ID) })
        }

        /** Makes a LAN request off the main thread and hands the answer back to the page. */
        @JavascriptInterface
        fun lan(id: String, method: String, host: String, port: Int, path: String,
                token: String, body: String) {
            Thread {
                val (status, text) = try { LanHttp.request(method, host, port, path, token, body) }
                        catch (e: Exception) { 0 to (e.message ?: "") }
                main.post {
                    js("window.agLan&&window.agLan(" + "${JSONObject.quote(id)},$status," +
                        "${JSONObject.quote(text)})")
                }
            }.start()
        }

        @JavascriptInterface
        fun forget(idsJson: String) {
            val ids = try {
                val a = JSONArray(idsJson); List(a.length()) { a.optString(it) }
            } catch (_: Exception) { emptyList() }
            // Only well-formed ids.
            Thread { Media.forget(applicationContext, ids.filter { it.matches(Track.ID) }) }.start()
        }

        @JavascriptInterface
        fun clearSongs() {
            Thread { Media.clear(applicationContext) }.start()
        }

        @JavascriptInterface
        fun deviceName(): String {
            val brand = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            return "$brand ${Build.MODEL}".trim()
        }

        @JavascriptInterface
        fun saveLibrary(json: String): Boolean {
            // Only valid JSON is written.
            return try { JSONObject(json); Store.write(applicationContext, "library.json", json) }
                   catch (_: Exception) { false }
        }
    }

    // ── storage access: the system picker, no permission ─────────────────────────

    /** What the page asked for while the picker is up. */
    private var pendingPick: JSONObject? = null

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val pick = pendingPick ?: return@registerForActivityResult
        val kind = pick.optString("kind")
        val id = pick.optString("id")
        pendingPick = null
        if (uri == null) {
            js("window.agPicked&&window.agPicked(${JSONObject()
                .put("kind", kind).put("id", id).put("cancel", true)})")
            return@registerForActivityResult
        }
        Thread {
            val body = try { keep(uri, kind, id) } catch (_: Exception) {
                JSONObject().put("error", "That file could not be used.")
            }
            body.put("kind", kind).put("id", id)
            main.post { js("window.agPicked&&window.agPicked($body)") }
        }.start()
    }
}
