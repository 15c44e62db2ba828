/*
 * Tests RemoteLogger against a MockWebServer whose address is set in the ralvimex.log.endpoint
 * property. Setup restarts the logger, flushes several times and drains every POST that results,
 * so each test sees only its own entries. One test checks that ten warn entries and their payload
 * fields arrive in a single JSON post; the other checks that fatal is sent at once, together with
 * the entry queued before it.
 */
package net.ralvimex.code.service

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLoggerTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        // The server answers every POST at once, as the log endpoint does.
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        server.start()
        System.setProperty("ralvimex.log.endpoint", server.url("/logs").toString())
        // A fresh timer, whose first flush is two seconds away, and an empty queue.
        RemoteLogger.shutdown()
        RemoteLogger.init()
        repeat(5) { RemoteLogger.flush() }
        // Reads POSTs until none arrives within 200ms, so requests from earlier tests or from the
        // flushes are not read as this test's.
        while (server.takeRequest(200, TimeUnit.MILLISECONDS) != null) Unit
    }

    @After
    fun stop() = server.shutdown()

    private fun logsOf(request: RecordedRequest?): JSONArray {
        assertNotNull("no POST arrived", request)
        // Each POST body is a JSON object whose logs array holds the entries.
        return JSONObject(request!!.body.readUtf8()).getJSONArray("logs")
    }

    @Test
    fun tenEntriesGoOutAsOnePost() {
        // Each payload carries a null value to check how nulls are serialised.
        repeat(10) { RemoteLogger.warn("entry $it", mapOf("n" to it, "none" to null)) }
        // The wait is one second while the first timed flush is two seconds away, so the post must
        // come from the ten entries themselves.
        val request = server.takeRequest(1, TimeUnit.SECONDS)
        assertEquals("POST", request?.method)
        val logs = logsOf(request)
        assertEquals(10, logs.length())
        for (i in 0 until 10) {
            val entry = logs.getJSONObject(i)
            assertEquals("demoapp-android", entry.getString("app"))
            assertEquals(RemoteLogger.sessionId, entry.getString("session"))
            assertEquals("warn", entry.getString("level"))
            assertEquals("entry $i", entry.getString("message"))
            assertEquals(i, entry.getJSONObject("payload").getInt("n"))
            // A null map value arrives as JSON null, not as a missing key.
            assertEquals(JSONObject.NULL, entry.getJSONObject("payload").get("none"))
        }
    }

    @Test
    fun fatalIsSentAtOnce() {
        RemoteLogger.info("before")
        RemoteLogger.fatal("crash", mapOf("exception" to "IllegalStateException"))
        val logs = logsOf(server.takeRequest(1, TimeUnit.SECONDS))
        // The fatal entry's post also carries the info entry queued before it, in the order they
        // were logged.
        assertEquals(listOf("info", "fatal"), (0 until logs.length()).map { logs.getJSONObject(it).getString("level") })
        assertEquals("IllegalStateException", logs.getJSONObject(1).getJSONObject("payload").getString("exception"))
    }
}
