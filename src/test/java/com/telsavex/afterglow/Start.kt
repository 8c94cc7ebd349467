package com.telsavex.afterglow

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
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/**
 * The host's part of the start (not a test; start.sh runs it): starts the app under Robolectric
 * as a launcher would, then reads page calls from standard input, one a line:
 * an /api/... path, `intent <uri>`, `send <text or file>`, or a bridge method and its arguments.
 * It prints each answer and every script the activity sends the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Start.PrintingWebView::class])
class Start : AppRun() {
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            println("page: $script")
            super.evaluateJavascript(script, callback)
        }
    }

    private fun settle() = repeat(25) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    }

    @Test
    fun run() {
        start()
        val bridge = shadowOf(web).getJavascriptInterface("Afterglow")
        settle()
        println("ready")
        for (line in generateSequence(::readLine)) {
            val (word, rest) = line.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when {
                    word.isEmpty() -> continue
                    word.startsWith("/") -> {
                        val answer = request(word)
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
                    else -> {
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
        }
        stop()
    }
}
