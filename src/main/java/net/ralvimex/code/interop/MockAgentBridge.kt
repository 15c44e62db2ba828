/*
 * Simulates the agent bridge in memory. Each call posts JSON events of the form {type, content} to
 * a concurrent queue that the caller drains with recv. send starts a daemon worker that waits, may
 * emit a tool_call/tool_result pair, then streams a canned reply in 50-character chunks, and
 * finishes with a "done" event from its finally block. The initialized and busy flags gate send,
 * enqueue, interrupt and interruptMessage, so init must come first or those return -1. Slash
 * commands come from a fixed list of ten entries that is turned into JSON arrays.
 */
package net.ralvimex.code.interop

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Mock agent for testing when libsx.so is not available
 * Simulates agent responses for development and testing
 */
class MockAgentBridge : AgentBridge {

    /**
     * Holds only the latest worker, and interrupt and shutdown act on that one.
     */
    private var workerThread: Thread? = null
    /**
     * The worker thread adds to this queue while the caller's thread polls it, which is why a
     * concurrent queue is used.
     */
    private val eventQueue = ConcurrentLinkedQueue<String>()
    private val busy = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)
    private val messageCount = AtomicInteger(0)
    /**
     * Replaced by init when repo is non-null and by chdir, and returned as-is by getcwd.
     */
    private var currentCwd = "/storage/emulated/0/Projects"

    companion object {
        private val MOCK_COMMANDS = listOf(
            MockCommand("help", "Show available commands"),
            MockCommand("clear", "Clear conversation history"),
            MockCommand("model", "Show or change the current model", true),
            MockCommand("status", "Show agent status"),
            MockCommand("compact", "Compact conversation to save context"),
            MockCommand("cost", "Show token usage and cost"),
            MockCommand("init", "Initialize project with CLAUDE.md"),
            MockCommand("review", "Review code changes"),
            MockCommand("bug", "Report a bug"),
            MockCommand("vim", "Open vim mode"),
        )
    }

    private data class MockCommand(
        val name: String,
        val description: String,
        val hasArgs: Boolean = false,
    )

    /**
     * Always returns 0, and calling it again keeps the current directory if repo is null and posts
     * another info event.
     */
    override fun init(repo: String?, model: String?, provider: String?): Int {
        initialized.set(true)
        currentCwd = repo ?: currentCwd
        /**
         * The sonnet and ralvimex defaults appear only in this message. Nothing else stores them.
         */
        enqueueEvent("info", "Mock agent initialized (model=${model ?: "sonnet"}, provider=${provider ?: "ralvimex"})")
        return 0
    }

    override fun send(message: String): Int {
        // Returns -1 until init has run, and while a reply is still streaming. Callers wait for
        // "done" or use enqueue instead.
        if (!initialized.get()) return -1
        if (busy.get()) return -1

        // Set before the worker starts so isBusy reports 1 at once.
        busy.set(true)
        messageCount.incrementAndGet()

        workerThread = Thread {
            try {
                simulateResponse(message)
            } catch (e: InterruptedException) {
                enqueueEvent("info", "Agent interrupted")
            } finally {
                busy.set(false)
                enqueueEvent("done", "")
            }
        }.apply {
            // A daemon thread does not keep the process alive while a simulated reply is in
            // progress.
            isDaemon = true
            name = "mock-agent-worker"
            start()
        }

        return 0
    }

    /**
     * Does not block and returns null when no event is waiting, so the caller has to poll.
     */
    override fun recv(): String? = eventQueue.poll()

    override fun shutdown() {
        // After this, send, interrupt and enqueue return -1 until init is called again.
        initialized.set(false)
        workerThread?.interrupt()
        eventQueue.clear()
    }

    override fun isBusy(): Int = if (busy.get()) 1 else 0

    /**
     * Clears busy and posts "done" right away instead of waiting for the worker to wind down, so a
     * new send is accepted immediately.
     */
    override fun interrupt(): Int {
        if (!initialized.get()) return -1
        workerThread?.interrupt()
        busy.set(false)
        enqueueEvent("info", "Agent interrupted by user")
        enqueueEvent("done", "")
        return 0
    }

    override fun interruptMessage(message: String): Int {
        // Returns -1 when idle. When busy it only reports the text as an info event and does not
        // change the reply in progress.
        if (!initialized.get() || !busy.get()) return -1
        enqueueEvent("info", "Interrupt message received: $message")
        return 0
    }

    override fun enqueue(message: String): Int {
        if (!initialized.get()) return -1
        // When idle this behaves exactly like send. When busy the message is only echoed in an
        // info event and is not stored for later.
        if (!busy.get()) return send(message)
        enqueueEvent("info", "Message queued: $message")
        return 0
    }

    override fun getcwd(): String = currentCwd

    override fun chdir(path: String): Int {
        // Accepts any path without checking it and always returns 0.
        currentCwd = path
        return 0
    }

    // Slash commands

    override fun slashcmdCount(): Int = MOCK_COMMANDS.size

    /**
     * Each entry carries name, description, has_arguments, source "built-in" and is_script false,
     * in the same shape slashcmdSuggest uses.
     */
    override fun slashcmdList(): String {
        val arr = JSONArray()
        MOCK_COMMANDS.forEach { cmd ->
            val obj = JSONObject().apply {
                put("name", cmd.name)
                put("description", cmd.description)
                put("source", "built-in")
                put("has_arguments", cmd.hasArgs)
                put("is_script", false)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    override fun slashcmdSuggest(prefix: String): String {
        // A case-sensitive prefix match: "c" yields clear, compact and cost, and an empty prefix
        // yields all ten.
        val matches = MOCK_COMMANDS.filter { it.name.startsWith(prefix) }
        val arr = JSONArray()
        matches.forEach { cmd ->
            val obj = JSONObject().apply {
                put("name", cmd.name)
                put("description", cmd.description)
                put("source", "built-in")
                put("has_arguments", cmd.hasArgs)
                put("is_script", false)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    override fun slashcmdExec(command: String): Int {
        // The branches use startsWith on text without the slash, so "helpful" still runs help. Any
        // other text posts an error with "/" put back in front, followed by "done".
        when {
            command.startsWith("clear") -> {
                enqueueEvent("info", "Chat cleared")
            }
            command.startsWith("help") -> {
                val helpText = MOCK_COMMANDS.joinToString("\n") { "/${it.name} — ${it.description}" }
                enqueueEvent("assistant", "Available commands:\n$helpText")
                enqueueEvent("done", "")
            }
            command.startsWith("model") -> {
                enqueueEvent("info", "Current model: sonnet (mock)")
                enqueueEvent("done", "")
            }
            else -> {
                enqueueEvent("error", "Unknown command: /$command")
                enqueueEvent("done", "")
            }
        }
        return 0
    }

    override fun slashcmdReloadCommands(): Int = 0

    // Mock response simulation

    private fun simulateResponse(message: String) {
        // Total delay before the last chunk: 800 ms, plus 1000 ms on the tool path, plus 80 ms
        // after each chunk.
        Thread.sleep(800) // Simulate thinking

        // Check if tool call simulation is needed
        if (message.contains("file", ignoreCase = true) ||
            message.contains("code", ignoreCase = true) ||
            message.contains("create", ignoreCase = true) ||
            message.contains("edit", ignoreCase = true)
        ) {
            // Simulate tool call
            enqueueEvent("tool_call", """{"tool":"bash","input":{"command":"ls -la"}}""")
            Thread.sleep(600)
            enqueueEvent("tool_result", "total 42\ndrwxr-xr-x  5 user user 4096 Jan 15 10:30 .\ndrwxr-xr-x  3 user user 4096 Jan 15 09:00 ..\n-rw-r--r--  1 user user  256 Jan 15 10:30 README.md\n-rw-r--r--  1 user user 1024 Jan 15 10:25 main.kt")
            Thread.sleep(400)
        }

        // Generate mock response
        val response = generateMockResponse(message)

        // Stream the response in chunks
        val chunks = response.chunked(50)
        for (chunk in chunks) {
            // Checks between chunks so an interrupt stops the stream at a chunk boundary.
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) throw InterruptedException()
            enqueueEvent("assistant", chunk)
            Thread.sleep(80)
        }
    }

    private fun generateMockResponse(message: String): String {
        val msgLower = message.lowercase()
        // The first matching branch wins, so "help me edit this file" gets the help text rather
        // than the file reply.
        return when {
            // "hi" counts only as a word, so "edit this file" is not taken for a greeting. The
            // greeting branch is checked first.
            msgLower.contains("hello") || Regex("\\bhi\\b").containsMatchIn(msgLower) ->
                "Hello! I'm the ralvimex agent running locally on your device. I can help you with coding tasks, file management, and more. What would you like to work on?"

            msgLower.contains("help") ->
                "I can help you with:\n• Writing and editing code\n• Running shell commands\n• File operations\n• Answering programming questions\n\nType `/help` to see available slash commands."

            msgLower.contains("file") || msgLower.contains("code") ->
                "I've examined the project structure. Here's what I found:\n\n```\n├── README.md\n├── main.kt\n└── build.gradle.kts\n```\n\nThe project appears to be a Kotlin application. Would you like me to examine any specific file?"

            else ->
                "I understand your request: \"$message\"\n\nThis is a mock response from the test agent. In production, libsx.so would process this and return real AI-generated content. The mock agent simulates the full event lifecycle including thinking, tool calls, and streaming responses."
        }
    }

    private fun enqueueEvent(type: String, content: String) {
        // JSONObject escapes the content, so newlines and quotes such as those in tool_result
        // arrive as valid JSON.
        val json = JSONObject().apply {
            put("type", type)
            put("content", content)
        }.toString()
        eventQueue.add(json)
    }
}
