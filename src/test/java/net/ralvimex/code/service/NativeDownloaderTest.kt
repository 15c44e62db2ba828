/*
 * Calls NativeDownloader.download directly against a MockWebServer whose address is set in the
 * ralvimex.download.url property. One test throttles the body to check that progress rises and
 * that the log and the installed bytes are right; the other serves an HTTP 500 and then a body
 * that is cut mid-stream, and expects an IOException with no libsx file left behind in either
 * case.
 */
package net.ralvimex.code.service

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.ralvimex.code.appContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeDownloaderTest {
    private val server = MockWebServer()
    private val downloader = NativeDownloader(appContext())
    private val engine = ByteArray(64 * 1024) { (it % 199).toByte() }
    private val progress = mutableListOf<NativeDownloader.Progress>()
    private val log = mutableListOf<String>()

    @Before
    fun start() {
        server.start()
        System.setProperty("ralvimex.download.url", server.url("/libsx.so").toString())
        File(downloader.getLibPath()).delete()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * runBlocking waits for the IO-dispatched download and rethrows its exception on the test
     * thread.
     */
    private fun download() = runBlocking { downloader.download({ progress += it }, { log += it }) }

    private fun assertNothingLeftBehind() {
        assertFalse(downloader.isAlreadyDownloaded())
        // Every name starting with libsx is checked, so a leftover libsx.so.part fails the test as
        // well as libsx.so.
        assertEquals(listOf<String>(), File(downloader.getLibPath()).parentFile!!.list()!!.filter { it.startsWith("libsx") })
    }

    @Test
    fun progressRisesAsBytesArriveAndTheFileIsInstalledWhole() {
        // 8 KiB every 5ms splits the 64 KiB body into about eight chunks, giving several distinct
        // percentages.
        server.enqueue(MockResponse().setBody(Buffer().write(engine)).throttleBody(8 * 1024, 5, TimeUnit.MILLISECONDS))
        download()

        val percents = progress.map { it.percent }
        // A list equal to its sorted copy never goes down.
        assertEquals(percents.sorted(), percents)
        assertTrue("several steps: $percents", percents.distinct().size > 4)
        assertEquals(NativeDownloader.Progress(100, "Installed"), progress.last())
        assertTrue(progress.any { it.status.startsWith("Downloading") })
        // log[1] is the second log line, after the Downloading line; the server sends a content
        // length, so the total, 65536 bytes, is shown.
        assertEquals("Server answered HTTP 200, ${engine.size} bytes", log[1])
        assertEquals("Installed to ${downloader.getLibPath()}", log.last())
        assertArrayEquals(engine, File(downloader.getLibPath()).readBytes())
        assertTrue(downloader.isAlreadyDownloaded())
    }

    @Test
    fun failedOrCutDownloadThrowsAndLeavesNoFile() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody(Buffer().write(engine)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        // The two queued responses are used in order, one for each pass of the loop; the cut
        // connection's message is not checked, hence the null.
        for (expected in listOf("Server answered HTTP 500", null)) {
            try {
                download()
                fail("download should have failed")
            } catch (e: IOException) {
                if (expected != null) assertEquals(expected, e.message)
            }
            assertNothingLeftBehind()
        }
    }
}
