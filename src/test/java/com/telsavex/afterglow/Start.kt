package com.telsavex.afterglow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/**
 * The host's part of the start (not a test; start.sh runs it): starts the app under Robolectric
 * as a launcher would, then reads page calls from standard input, one a line:
 * an /api/... path (with `Name: value` headers after it), `intent <uri>`, `send <text or file>`,
 * `picked [file]` (the system picker's answer), `back true|false` (Back, and the page's answer to
 * agBack), `restart`, or a bridge method and its arguments.
 * It prints each answer, every script the activity sends the page, each activity the app starts
 * and the task moving to the back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Start.PrintingWebView::class, Start.PrintingActivity::class])
class Start : AppRun() {
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            println("page: $script")
            if ("agBack" in script) backAnswer = callback
            super.evaluateJavascript(script, callback)
        }
    }

    @Implements(Activity::class)
    class PrintingActivity : ShadowActivity() {
        @Implementation
        override fun moveTaskToBack(nonRoot: Boolean): Boolean {
            println("task: moved to the back")
            return super.moveTaskToBack(nonRoot)
        }
    }

    companion object {
        /** Where the page's answer to the last agBack script goes. */
        var backAnswer: ValueCallback<String>? = null
    }

    /** The picker the app opened last, until it is answered. */
    private var picker: Intent? = null

    /** Prints each activity the app has started since the last look. */
    private fun started() {
        while (true) {
            val i = shadowOf(activity.get()).nextStartedActivity ?: return
            if (i.action == Intent.ACTION_OPEN_DOCUMENT) picker = i
            val text = (i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: i).getStringExtra(Intent.EXTRA_TEXT)
            println("started: ${i.action} data=${i.dataString} type=${i.type} text=$text")
        }
    }

    private fun settle() = repeat(25) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    }

    @Test
    fun run() {
        start()
        settle()
        println("ready")
        for (line in generateSequence(::readLine)) {
            val (word, rest) = line.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when {
                    word.isEmpty() -> continue
                    word.startsWith("/") -> {
                        val headers = rest.split(Regex("\\s+(?=[\\w-]+:)")).filter { ':' in it }
                            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
                        val answer = request(word, headers)
                        val bytes = answer?.data?.readBytes() ?: ByteArray(0)
                        val type = answer?.mimeType ?: ""
                        println("answer ${answer?.statusCode?.takeIf { it > 0 } ?: 200} $type " +
                            if ("json" in type || "text" in type) String(bytes) else "(${bytes.size} bytes)")
                    }
                    word == "intent" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                    word == "send" -> activity.newIntent(Intent(Intent.ACTION_SEND).apply {
                        val f = File(rest)
                        if (f.isFile) setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f.absoluteFile))
                        else setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest)
                    })
                    word == "picked" -> shadowOf(activity.get()).receiveResult(picker ?: error("no picker open"),
                        if (rest.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                        if (rest.isEmpty()) null else Intent().setData(Uri.fromFile(File(rest).absoluteFile))).also { picker = null }
                    word == "back" -> {
                        backAnswer = null
                        activity.get().onBackPressed()
                        settle()
                        backAnswer?.onReceiveValue("\"$rest\"")
                    }
                    word == "restart" -> {
                        stop()
                        start()
                    }
                    else -> {
                        val bridge = shadowOf(web).getJavascriptInterface("Afterglow")
                        val m = bridge.javaClass.methods.firstOrNull { it.name == word } ?: error("no page call $word")
                        val parts = if (m.parameterCount == 0) emptyList() else rest.split(Regex("\\s+"), m.parameterCount)
                        val args = m.parameterTypes.mapIndexed { i, t ->
                            val s = parts.getOrElse(i) { "" }
                            when (t) {
                                Int::class.javaPrimitiveType -> s.toInt()
                                Long::class.javaPrimitiveType -> s.toLong()
                                Boolean::class.javaPrimitiveType -> s.toBoolean()
                                else -> s
                            }
                        }
                        val result = m.invoke(bridge, *args.toTypedArray())
                        if (m.returnType != Void.TYPE) println("answer $result")
                    }
                }
            } catch (e: Exception) {
                println("failed: ${e.cause ?: e}")
            }
            settle()
            started()
        }
        stop()
    }
}
