/*
 * Pairs the app with a peer process run by a shell script in its own network namespace, started
 * once for the class and torn down after it. The lan helper calls Bridge.lan exactly as the page
 * does and waits for the matching agLan call. It then parses that call's arguments as a JSON array
 * of id, status and body. The tests check that a pair link reaches the page, that the peer
 * answers, and that failures come back as status 0 with a message.
 */
package com.telsavex.afterglow

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** Pairing with the stand-in computer (stubs/lan) at 10.77.0.2 in the network namespace aglan. */
@RunWith(RobolectricTestRunner::class)
class LanTest : AppRun() {
    companion object {
        const val HOST = "10.77.0.2"
        const val PORT = 38472
        const val TOKEN = "s3cret"
        private var computer: Process? = null

        /**
         * The java path of the running JVM is passed in JAVA. Errors are merged into standard
         * output, so a failed start shows up as the first line that up reports.
         */
        private fun netns(vararg args: String) = ProcessBuilder("bash", "stubs/lan/netns.sh", *args)
            .also { it.environment()["JAVA"] = File(System.getProperty("java.home"), "bin/java").path }
            .redirectErrorStream(true).start()

        @BeforeClass @JvmStatic fun up() {
            val p = netns("up", "$PORT", TOKEN, "Desk")
            computer = p
            // Blocks until the script prints its first line.
            val first = p.inputStream.bufferedReader().readLine()
            assertTrue("the stand-in computer did not start: $first", first?.startsWith("lan:") == true)
        }

        @AfterClass @JvmStatic fun down() {
            // Destroys the peer and waits up to 5 seconds before the namespace is taken down.
            computer?.run { destroy(); waitFor(5, TimeUnit.SECONDS) }
            netns("down").waitFor()
        }
    }

    /** Calls Bridge.lan as the page does and waits for its agLan(id, status, body); returns status to body. */
    private fun lan(id: String, method: String, host: String, port: Int, path: String, token: String, body: String): Pair<Int, String> {
        bridge().lan(id, method, host, port, path, token, body)
        // The prefix includes the id, so an earlier agLan call for another id cannot satisfy the
        // wait.
        val head = "window.agLan&&window.agLan(\"$id\","
        await("agLan for $id") { shadowOf(web).lastEvaluatedJavascript.startsWith(head) }
        // Wrapping the arguments in brackets turns id, status and body into one JSON array.
        val args = JSONArray("[" + shadowOf(web).lastEvaluatedJavascript.removePrefix("window.agLan&&window.agLan(").removeSuffix(")") + "]")
        return args.getInt(1) to args.getString(2)
    }

    @Test
    fun pairLinkReachesThePageAndTheComputerAnswers() {
        start()
        activity.newIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("afterglow://pair?host=$HOST&port=$PORT&token=$TOKEN&name=Desk")))
        // Read right after newIntent without waiting: the pair link has to reach the page at once.
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.agPair&&window.agPair("))
        val pair = JSONObject(js.substringAfter("agPair(").removeSuffix(")"))
        assertEquals(listOf(HOST, PORT, TOKEN, "Desk"), listOf("host", "port", "token", "name").map(pair::get))

        val (status, body) = lan("c1", "POST", pair.getString("host"), pair.getInt("port"), "/api/queue", pair.getString("token"), "[{\"id\":\"x\"}]")
        assertEquals(200, status)
        val echo = JSONObject(body) // the computer sends its echo chunked
        assertEquals(listOf("Desk", "POST", "/api/queue", "[{\"id\":\"x\"}]"), listOf("name", "method", "path", "body").map(echo::get))
    }

    @Test
    fun wrongTokenPublicAddressAndClosedPortAnswerThePage() {
        start()
        // An HTTP status from the peer, here 401, is passed through as it is.
        assertEquals(401, lan("c2", "GET", HOST, PORT, "/api/hello", "wrong", "").first)
        // A public address is refused before any connection, with status 0 and a fixed message.
        assertEquals(0 to "Not a home network address", lan("c3", "GET", "203.0.113.7", 80, "/api/hello", TOKEN, ""))
        val (status, error) = lan("c4", "GET", HOST, PORT + 1, "/api/hello", TOKEN, "")
        assertEquals(0, status)
        // A port with nothing listening also gives status 0, with the connection error's text.
        assertTrue(error, error.contains("refused"))
    }
}
