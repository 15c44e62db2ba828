/*
 * Shared test helpers: the chat screen's empty-state text, the app context, the engine file's
 * path, a wait-for-text extension on the Compose rule, and ScriptedBridge. ScriptedBridge stands
 * in for the agent bridge, so tests can queue JSON events that recv hands out one at a time and
 * can read counters kept by interrupt and recv.
 */
package net.ralvimex.code

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import net.ralvimex.code.interop.AgentBridge
import net.ralvimex.code.service.NativeDownloader

const val CHAT_EMPTY_TEXT = "Send a message to start coding"

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/**
 * A NativeDownloader is built only to ask for its path, so tests use the same files-folder
 * location that the app installs to.
 */
fun engineFile(): File = File(NativeDownloader(appContext()).getLibPath())

/** Waits, in real time, until a node shows [text] (a substring when [substring]). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * An AgentBridge that hands out the events a test queues, each after [recvMillis], and counts the
 * interrupts it gets and the recv calls made after shutdown.
 */
class ScriptedBridge : AgentBridge {
    /**
     * Holds ready-made JSON event strings; the concurrent queue lets the test thread add to it
     * while the manager's reading thread polls it.
     */
    val events = ConcurrentLinkedQueue<String>()
    var interrupts = 0
    /**
     * Volatile because tests set these fields while another thread reads them inside recv and
     * shutdown.
     */
    @Volatile var recvMillis = 0L
    @Volatile var closed = false
    @Volatile var recvsAfterShutdown = 0
    private var cwd = "/work"

    fun push(type: String, content: String = "") {
        // The JSON is built by string interpolation, so the type and content must not contain
        // quotes or backslashes.
        events.add("""{"type":"$type","content":"$content"}""")
    }

    override fun init(repo: String?, model: String?, provider: String?) = 0
    override fun send(message: String) = 0
    /**
     * The call is counted as after-shutdown when closed is already set; after the sleep, poll
     * returns null once the queue is empty.
     */
    override fun recv(): String? {
        if (closed) recvsAfterShutdown++
        Thread.sleep(recvMillis)
        return events.poll()
    }
    override fun shutdown() { closed = true }
    override fun isBusy() = 0
    override fun interrupt(): Int { interrupts++; return 0 }
    override fun interruptMessage(message: String) = 0
    override fun enqueue(message: String) = 0
    override fun getcwd() = cwd
    /**
     * chdir stores the path, so getcwd returns it afterwards.
     */
    override fun chdir(path: String): Int { cwd = path; return 0 }
    override fun slashcmdCount() = 0
    override fun slashcmdList() = "[]"
    override fun slashcmdSuggest(prefix: String) = "[]"
    override fun slashcmdExec(command: String) = 0
    override fun slashcmdReloadCommands() = 0
}
