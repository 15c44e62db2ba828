/*
 * Checks the setup screen as MainActivity starts it, against a MockWebServer whose address reaches
 * NativeDownloader through the ralvimex.download.url property. Each test deletes the engine file
 * first, then covers a fresh download, an engine that is already installed, and a failed download
 * followed by Retry, checking what the server received and the bytes that were installed.
 */
package net.ralvimex.code

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The setup screen as the app starts it: download of the engine from a server on this machine. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val server = MockWebServer()
    /**
     * A 40,000-byte patterned body, so any byte that is lost or moved fails the array comparison.
     */
    private val engine = ByteArray(40_000) { (it % 251).toByte() }
    /**
     * Nullable because only the tests that call launch create a scenario, and stop must still run
     * for the others.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        server.start()
        System.setProperty("ralvimex.download.url", server.url("/libsx.so").toString())
        // Deleting the engine makes each test start from the not-installed state.
        engineFile().delete()
    }

    @After
    fun stop() {
        scenario?.close()
        server.shutdown()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun startDownloadsTheEngineAndOpensTheChat() {
        server.enqueue(MockResponse().setBody(Buffer().write(engine)))
        launch()
        rule.waitForText(CHAT_EMPTY_TEXT)
        // takeRequest returns the first recorded request, which must ask for the configured path.
        assertEquals("/libsx.so", server.takeRequest().path)
        assertArrayEquals(engine, engineFile().readBytes())
    }

    @Test
    fun alreadyInstalledEngineIsNotDownloadedAgain() {
        engineFile().writeBytes(engine)
        launch()
        rule.waitForText(CHAT_EMPTY_TEXT)
        // With the file already present, the server must receive no request at all.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun failedDownloadShowsRetryWhichDownloadsAgain() {
        server.enqueue(MockResponse().setResponseCode(404))
        launch()
        rule.waitForText("Retry")
        rule.waitForText("Installation failed")
        // The downloader's exception message, Server answered HTTP 404, is shown on the setup
        // screen.
        rule.onNodeWithText("Server answered HTTP 404", substring = true).assertExists()

        server.enqueue(MockResponse().setBody(Buffer().write(engine)))
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText(CHAT_EMPTY_TEXT)
        // Two requests: the failed 404 and the one made by Retry.
        assertEquals(2, server.requestCount)
        assertArrayEquals(engine, engineFile().readBytes())
    }
}
