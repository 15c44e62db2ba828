/*
 * Drives an agent through the bridge and turns its queued JSON output into a stream of events.
 * Until init returns true, send, interrupt, interruptMessage, enqueue and chdir return false. A
 * successful init launches a loop that drains up to 100 events per pass, pausing 50 ms between
 * passes. The loop keeps busy in step with those events and emits them to events. It drops error
 * events while wasInterrupted, which interrupt sets, is still set.
 */
package net.ralvimex.code.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.ralvimex.code.interop.AgentBridge
import net.ralvimex.code.model.AgentEvent

class AgentManager(private val bridge: AgentBridge) {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _initialized = MutableStateFlow(false)
    val initialized: StateFlow<Boolean> = _initialized.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _currentCwd = MutableStateFlow<String?>(null)
    val currentCwd: StateFlow<String?> = _currentCwd.asStateFlow()

    /**
     * There is no replay, so events emitted while nothing collects are lost.
     */
    private val _events = MutableSharedFlow<AgentEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<AgentEvent> = _events.asSharedFlow()

    private var pollJob: Job? = null
    var messagesSent = 0
        private set
    private var lastInterruptTime: Long = 0
    private var wasInterrupted = false

    fun init(repo: String? = null, model: String? = null, provider: String? = null): Boolean {
        val result = bridge.init(repo, model, provider)
        // Any nonzero result counts as failure and leaves initialized false with no polling
        // started.
        if (result != 0) return false
        _initialized.value = true
        // Prefers the bridge's reported directory and falls back to the repo argument, which may
        // itself be null.
        _currentCwd.value = bridge.getcwd() ?: repo
        startPolling()
        RemoteLogger.info("Agent initialized", mapOf(
            "repo" to (repo ?: "null"),
            "model" to (model ?: "default"),
            "provider" to (provider ?: "default")
        ))
        return true
    }

    fun send(message: String): Boolean {
        if (!_initialized.value) return false
        val result = bridge.send(message)
        if (result != 0) return false
        // Counts only sends the bridge accepted; the send also clears wasInterrupted, so later
        // errors are shown again.
        messagesSent++
        wasInterrupted = false
        return true
    }

    fun interrupt(): Boolean {
        if (!_initialized.value) return false
        val now = System.currentTimeMillis()
        // A call less than 1000 ms after the last accepted one never reaches the bridge; with
        // calls at 5000 and 5600 ms, the second returns false. The flag is set before the bridge
        // call, so it stays set even if the bridge fails.
        if (now - lastInterruptTime < 1000) return false
        lastInterruptTime = now
        wasInterrupted = true
        val result = bridge.interrupt()
        RemoteLogger.info("Agent interrupted")
        return result == 0
    }

    fun interruptMessage(message: String): Boolean {
        if (!_initialized.value) return false
        val result = bridge.interruptMessage(message)
        return result == 0
    }

    fun enqueue(message: String): Boolean {
        if (!_initialized.value) return false
        val result = bridge.enqueue(message)
        return result == 0
    }

    fun chdir(path: String): Boolean {
        if (!_initialized.value) return false
        val result = bridge.chdir(path)
        if (result == 0) {
            _currentCwd.value = bridge.getcwd() ?: path
            RemoteLogger.info("CWD changed", mapOf("path" to path))
            return true
        }
        return false
    }

    fun getcwd(): String? = bridge.getcwd()

    fun slashcmdList(): String? = bridge.slashcmdList()

    fun slashcmdSuggest(prefix: String): String? = bridge.slashcmdSuggest(prefix)

    fun slashcmdExec(command: String): Int = bridge.slashcmdExec(command)

    fun shutdown() {
        // Polling is cancelled, and a drain pass under way is waited for, before the bridge shuts
        // down, so recv is not called on a closed bridge.
        runBlocking { pollJob?.cancelAndJoin() }
        pollJob = null
        if (_initialized.value) {
            bridge.shutdown()
            _initialized.value = false
            RemoteLogger.info("Agent shutdown")
        }
        // A later init on this instance starts no polling, since the cancelled scope runs no new
        // coroutines.
        scope.cancel()
    }

    private fun startPolling() {
        // A failing pass is logged and polling resumes after the delay; only cancellation ends the
        // loop.
        pollJob = scope.launch {
            while (isActive) {
                try {
                    drainEvents()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RemoteLogger.error("Poll error", mapOf("message" to (e.message ?: "unknown")))
                }
                delay(50)
            }
        }
    }

    private suspend fun drainEvents() {
        var count = 0
        // The cap counts unparseable records too, so a pass ends even while the bridge keeps
        // producing.
        while (count < 100) {
            val json = bridge.recv() ?: break
            count++
            val event = AgentEvent.fromJson(json) ?: continue
            // An event whose type is null also marks the agent busy.
            if (event.type != "done" && event.type != "user" && event.type != "info" && !_busy.value) {
                _busy.value = true
            }
            if (event.type == "done") {
                _busy.value = false
                wasInterrupted = false
            }
            // Suppress error events after user-initiated interrupt
            if (event.type == "error" && wasInterrupted) continue
            // With a collector lagging and 64 events already buffered, emit suspends this loop.
            _events.emit(event)
        }
    }
}
