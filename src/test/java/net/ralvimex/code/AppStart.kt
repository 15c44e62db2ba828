package net.ralvimex.code

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn test -Dtest=AppStart`): runs MainActivity with the manifest's RalvimexCodeApp
 * under Robolectric. okhttp's MockWebServer serves the engine download and takes RemoteLogger's
 * posts on this machine. The app goes from the setup screen through the download to the chat
 * screen; each screen's text is printed and its picture saved in target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val shots = File(System.getProperty("user.dir"), "target/start").apply { mkdirs() }

    @Test
    fun start() {
        val downloads = MockWebServer()
        // Not a loadable libsx.so: NativeAgent.load fails and the app runs on MockAgentBridge.
        downloads.enqueue(MockResponse().setBody(Buffer().write(ByteArray(512 * 1024) { it.toByte() }))
            .throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS))
        val logs = MockWebServer()
        var logPosts = 0
        logs.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                logPosts++
                return MockResponse()
            }
        }
        System.setProperty("ralvimex.download.url", downloads.url("/libsx.so").toString())
        System.setProperty("ralvimex.log.endpoint", logs.url("/logs").toString())
        engineFile().delete()

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Downloading…", substring = true)
        show(scenario, "setup")
        rule.waitForText(CHAT_EMPTY_TEXT, timeoutMillis = 30_000)
        show(scenario, "chat")
        println("Engine: ${engineFile()} (${engineFile().length()} bytes); log posts received: $logPosts")
        scenario.close()
        downloads.shutdown()
        logs.shutdown()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        val texts = texts(rule.onNode(isRoot()).fetchSemanticsNode())
        val file = File(shots, "$name.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $name screen ($file) ==\n" + texts.joinToString("\n") { "  $it" })
    }
}
