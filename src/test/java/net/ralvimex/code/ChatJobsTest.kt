/*
 * Runs the chat screen and the sidebar through MainActivity under Robolectric. Before each test a
 * three-byte engine file is written, which counts as already downloaded, so the app skips setup
 * and opens the chat on its mock agent, as the sidebar's Engine value of Mock confirms. Each test
 * types into the input, presses Send or picks a suggestion, then waits in real time for rows,
 * status text or sidebar values. The last test replaces the activity content with a ChatScreen
 * driven by a ScriptedBridge, so it controls exactly which events arrive.
 */
package net.ralvimex.code

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import net.ralvimex.code.service.AgentManager
import net.ralvimex.code.service.RemoteLogger
import net.ralvimex.code.ui.chat.ChatScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat and sidebar jobs, through MainActivity as the app joins them (mock agent). */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun openChat() {
        // Any non-empty file passes isAlreadyDownloaded, so three bytes are enough to skip the
        // download.
        engineFile().writeBytes(byteArrayOf(1, 2, 3))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText(CHAT_EMPTY_TEXT)
    }

    @After
    fun close() = scenario.close()

    /**
     * The chat input is the only node with a set-text action, so this finds it without a tag.
     */
    private val input get() = rule.onNode(hasSetTextAction())

    private fun send(text: String) {
        input.performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Ready must be showing and no Thinking text may remain, so a wait cannot end while an
     * indicator from the last reply is still on screen.
     */
    private fun waitUntilReady() = rule.waitUntil(10_000) {
        rule.onAllNodesWithText("Ready").fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodesWithText("Thinking").fetchSemanticsNodes().isEmpty()
    }

    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /**
     * Matches the value only when a sibling carries the label, so a value such as 1 or Ready is
     * found next to its own label and not anywhere else on screen.
     */
    private fun sidebarValue(label: String, value: String) = hasText(value) and hasAnySibling(hasText(label))

    @Test
    fun sendingAMessageShowsItThinksThenAnswers() {
        val message = "Tell me about recursion, step by step. ".repeat(8).trim()
        send(message)
        rule.waitForText(message)
        rule.waitForText("Thinking")
        // The elapsed-seconds indicator ticks while the agent is busy.
        rule.mainClock.advanceTimeBy(1_000)
        // The regex matches text such as Thinking… 1s, which appears only once the indicator has
        // counted at least one second.
        rule.waitUntil(5_000) {
            rule.onAllNodes(SemanticsMatcher("elapsed") { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("Thinking… \\d+s").matches(it.text) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
        // While busy, the send action keeps the draft and sends nothing.
        input.performTextInput("draft")
        // This IME send happens while the agent is busy; the assertion after the reply checks that
        // the draft is still in the input.
        input.performImeAction()
        // The answer streams in 50-character rows; this is its last.
        rule.waitForText("and streaming responses.")
        waitUntilReady()
        input.assert(hasText("draft"))

        // Blank input is not sent either.
        input.performTextClearance()
        // Three spaces count as blank, so the send action must leave them in the input.
        input.performTextInput("   ")
        input.performImeAction()
        input.assert(hasText("   "))
        rule.onNodeWithContentDescription("Menu").performClick()
        // The count is 1: only the first message was sent, while the draft and the blank input
        // were not.
        rule.onNode(sidebarValue("Messages sent", "1")).assertExists()
    }

    @Test
    fun questionAboutFilesGetsToolRowsBeforeTheAnswer() {
        send("edit this file")
        rule.waitForText("Tool Call")
        // Asserted as soon as Tool Call appears, this checks that the result row comes only after
        // the call row.
        assertEquals(0, count("Tool Result"))
        rule.waitForText("Tool Result")
        // Likewise, no Assistant row may exist before the Tool Result row.
        assertEquals(0, count("Assistant"))
        rule.waitForText("I've examined the project structure", substring = true)
        waitUntilReady()
        // The generic greeting must be absent, showing that the file question got its own answer.
        assertEquals(0, count("Hello! I'm the ralvimex", substring = true))
    }

    @Test
    fun stopButtonInterruptsTheReply() {
        // The long message keeps the agent busy long enough for Interrupt to be clicked while it
        // is still thinking.
        send("Tell me a long story. ".repeat(10))
        rule.waitForText("Thinking")
        rule.onNodeWithContentDescription("Interrupt").performClick()
        rule.waitForText("Agent interrupted by user")
        waitUntilReady()
        // Once the agent is ready, the Send button takes the Interrupt button's place again.
        rule.onNodeWithContentDescription("Send").assertExists()
    }

    @Test
    fun slashSuggestionsNarrowAndFillTheInput() {
        input.performTextInput("/")
        rule.waitForText("/model")
        rule.waitForText("Show available commands")
        input.performTextInput("he")
        // With the input now at /he, the suggestion list narrows and drops /model.
        rule.waitUntil(5_000) { count("/model") == 0 }
        rule.onNodeWithText("/help").performClick()
        // Picking a suggestion fills the input with the command and a trailing space, and the list
        // then closes.
        input.assert(hasText("/help "))
        rule.waitUntil(5_000) { count("Show available commands") == 0 }
    }

    @Test
    fun slashCommandsAnswerAndClearEmptiesTheChat() {
        send("/help")
        rule.waitForText("Available commands:", substring = true)
        waitUntilReady()
        send("/model")
        rule.waitForText("Current model: sonnet (mock)")
        send("/frobnicate now")
        // An unknown command is echoed in full, arguments included.
        rule.waitForText("Unknown command: /frobnicate now")
        waitUntilReady()
        send("/clear")
        // Clear removes the assistant rows and the user rows alike, so no You label is left.
        rule.waitUntil(5_000) { count("Available commands:", substring = true) == 0 }
        assertEquals(0, count("You"))
        assertEquals(0, count("Current model: sonnet (mock)"))
    }

    @Test
    fun sidebarShowsTheSessionAndClearChatEmptiesTheChatAndCloses() {
        send("/model")
        rule.waitForText("Current model: sonnet (mock)")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForText("/storage/emulated/0/Projects")
        rule.onNode(sidebarValue("Session", RemoteLogger.sessionId)).assertExists()
        // Messages sent stays 0 after /model, so slash commands are not counted as messages.
        rule.onNode(sidebarValue("Messages sent", "0")).assertExists()
        rule.onNode(sidebarValue("Status", "Ready")).assertExists()
        rule.onNode(sidebarValue("Engine", "Mock")).assertExists()

        rule.onNodeWithText("Clear chat").performClick()
        rule.waitUntil(5_000) { count("Current model: sonnet (mock)") == 0 }
        assertEquals(0, count("You"))
        rule.waitForIdle()
        // The drawer closes after Clear chat, so its button is no longer displayed.
        rule.onNodeWithText("Clear chat").assertIsNotDisplayed()
    }

    @Test
    fun doneUserThinkingAndBashEventsAddNoRow() {
        val bridge = ScriptedBridge()
        val manager = AgentManager(bridge)
        // The content is replaced with a ChatScreen on a manager that this test owns, so only
        // events pushed here reach the screen.
        scenario.onActivity { it.setContent { ChatScreen(agentManager = manager, onOpenDrawer = {}) } }
        rule.waitForIdle()
        manager.init()
        for (type in listOf("done", "user", "thinking", "bash_start", "bash_output", "bash_done")) {
            bridge.push(type, "hidden $type")
        }
        // The bridge hands events out in queue order, so once the tool_result row shows, every
        // earlier event has been handled, and finding no hidden text proves none of them added a
        // row.
        bridge.push("tool_result", "shown")
        rule.waitForText("shown")
        assertEquals(0, count("hidden", substring = true))
        manager.shutdown()
    }
}
