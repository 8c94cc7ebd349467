/*
 * Base for the Robolectric tests. The companion starts the Internet server once per test class and
 * stops it afterwards. start() builds PlaybackService, drives MainActivity through setup and
 * reports the asset page as finished. The other helpers feed requests to that activity's
 * WebViewClient and read player state through its JavaScript bridge. Each test must call start()
 * before using web, request or bridge, and stop() afterwards.
 */
package com.telsavex.afterglow

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import internet.Internet
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * What the tests and the start share: the stand-in internet up, and the app run as a launcher
 * runs it (PlaybackService, MainActivity through its lifecycle, the page reported loaded).
 */
abstract class AppRun {
    companion object {
        /**
         * Shared by every test in the class; subclasses stop it and assign a new process when they
         * restart the server.
         */
        var server: Process? = null

        @BeforeClass @JvmStatic fun internetUp() { server = Internet.start() }

        @AfterClass @JvmStatic fun internetDown() { Internet.stop(server) }
    }

    lateinit var service: ServiceController<PlaybackService>
    lateinit var activity: ActivityController<MainActivity>
    /**
     * Found again on each access by searching the window's views; the !! throws if the activity
     * holds no WebView.
     */
    val web: WebView get() = find(activity.get().window.decorView)!!

    /**
     * Depth-first search in child order that returns the first WebView it meets.
     */
    private fun find(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    fun start() {
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        idle()
        // Calls the client's onPageFinished directly with the asset page URL, so the activity's
        // page-loaded handling runs.
        shadowOf(web).webViewClient.onPageFinished(web, "https://appassets.androidplatform.net/assets/web/index.html")
    }

    fun stop() {
        // Tears down in the reverse order of start.
        activity.pause().stop().destroy()
        service.destroy()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** How long await waits. */
    open val waitMs = 10_000L

    /** Runs the main looper until the condition holds or waitMs pass. */
    fun await(what: String, ok: () -> Boolean) {
        // The condition is checked before each round, so one that already holds returns at once.
        // Each round sleeps 20 ms of real time and then runs 50 ms of looper time.
        val end = System.currentTimeMillis() + waitMs
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Asks the activity's WebViewClient for a page URL, or a path on the page's host. */
    fun request(url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? {
        // A leading "/" marks a path on the asset host; any other string is used as a full URL.
        val uri = Uri.parse(if (url.startsWith("/")) "https://appassets.androidplatform.net$url" else url)
        return shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = uri
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = headers
        })
    }

    /**
     * The !! throws when the client did not intercept the request, for example when it returned
     * null.
     */
    fun get(path: String): Pair<Int, String> =
        request(path)!!.let { it.statusCode to it.data.bufferedReader().readText() }

    fun json(path: String): Pair<Int, JSONObject> = get(path).let { it.first to JSONObject(it.second) }

    /**
     * The cast fails if the object registered under "Afterglow" is not a MainActivity.Bridge.
     */
    fun bridge() = shadowOf(web).getJavascriptInterface("Afterglow") as MainActivity.Bridge

    fun state() = JSONObject(bridge().state())
}
