/*
 * Tests AgentManager over a ScriptedBridge, collecting its events flow into a synchronized list on
 * a Default-dispatcher scope. The deliver helper pushes an event followed by a marker and waits
 * for the marker, so each assertion runs after the manager has handled the event. The tests cover
 * calls refused before init, interrupt throttling, errors hidden after an interrupt, the busy
 * flag, shutdown during a drain pass, chdir and AgentEvent.fromJson. After each test the collector
 * is cancelled and the manager is shut down.
 */
package net.ralvimex.code.service

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ralvimex.code.ScriptedBridge
import net.ralvimex.code.interop.MockAgentBridge
import net.ralvimex.code.model.AgentEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentManagerTest {
    private val bridge = ScriptedBridge()
    private val manager = AgentManager(bridge)
    /**
     * Synchronized because the collector coroutine appends on a Default thread while the test
     * thread reads and removes.
     */
    private val received = Collections.synchronizedList(mutableListOf<AgentEvent>())
    private val collector = CoroutineScope(Dispatchers.Default)

    @After
    fun stop() {
        collector.cancel()
        manager.shutdown()
    }

    private fun initAndCollect() {
        // Collection starts before init so that no early event is missed.
        collector.launch { manager.events.collect { received += it } }
        assertTrue(manager.init())
        // The pause gives the collector and the manager's reading loop time to start.
        Thread.sleep(100)
    }

    /** Queues one event on the bridge and waits until the manager has handled it. */
    private fun deliver(type: String, content: String = "") {
        // The marker's content includes the current list size, so it is unlikely to equal an event
        // already received.
        val marker = AgentEvent("info", "marker ${received.size}")
        bridge.push(type, content)
        bridge.push(marker.type!!, marker.content!!)
        val deadline = System.currentTimeMillis() + 5_000
        // The marker is pushed after the event, so seeing it means the event ahead of it was
        // handled or dropped.
        while (marker !in received) {
            check(System.currentTimeMillis() < deadline) { "event $type was not handled" }
            Thread.sleep(10)
        }
        // Removing the marker leaves only the real events for the test's assertions.
        received.remove(marker)
    }

    @Test
    fun callsBeforeInitAreRefused() {
        // This manager was never initialised, so every call fails and no message is counted.
        val mock = AgentManager(MockAgentBridge())
        assertFalse(mock.send("hello"))
        assertFalse(mock.interrupt())
        assertFalse(mock.chdir("/tmp"))
        assertEquals(0, mock.messagesSent)
    }

    @Test
    fun secondInterruptWithinASecondDoesNotReachTheBridge() {
        initAndCollect()
        assertTrue(manager.interrupt())
        assertFalse(manager.interrupt())
        assertEquals(1, bridge.interrupts)
    }

    @Test
    fun errorsAfterAnInterruptAreHiddenUntilDone() {
        initAndCollect()
        manager.interrupt()
        deliver("error", "hidden")
        deliver("done")
        deliver("error", "shown")
        // The error sent after the interrupt is dropped; done clears that state, so the later
        // error gets through.
        assertEquals(listOf(AgentEvent("done", ""), AgentEvent("error", "shown")), received.toList())
    }

    @Test
    fun eventsOtherThanDoneUserOrInfoMarkTheAgentBusyUntilDone() {
        initAndCollect()
        for (idle in listOf("info", "user", "done")) {
            deliver(idle)
            assertFalse(idle, manager.busy.value)
        }
        // Each busy event is followed by done, which must clear the flag before the next event is
        // tried.
        for (busy in listOf("assistant", "tool_call", "thinking", "error")) {
            deliver(busy)
            assertTrue(busy, manager.busy.value)
            deliver("done")
            assertFalse(manager.busy.value)
        }
    }

    @Test
    fun shutdownDuringADrainPassClosesTheBridgeOnlyAfterThePass() {
        initAndCollect()
        // With a 20ms sleep in each recv, draining ten events takes about 200ms, long enough for
        // shutdown to land mid-pass.
        bridge.recvMillis = 20
        repeat(10) { bridge.push("info", "$it") }
        // The wait ends once the first event has been taken, which means a drain pass is under
        // way.
        while (bridge.events.size == 10) Thread.sleep(1)
        manager.shutdown()
        Thread.sleep(300)
        assertTrue(bridge.closed)
        // The bridge is closed, yet no recv came after it, so the pass finished before shutdown
        // closed the bridge.
        assertEquals(0, bridge.recvsAfterShutdown)
    }

    @Test
    fun chdirMovesTheWorkingDirectory() {
        val mock = AgentManager(MockAgentBridge())
        assertTrue(mock.init())
        assertEquals("/storage/emulated/0/Projects", mock.currentCwd.value)
        assertTrue(mock.chdir("/sdcard/app"))
        assertEquals("/sdcard/app", mock.currentCwd.value)
        mock.shutdown()
    }

    @Test
    fun agentEventFromJsonRefusesBadInputAndLeavesMissingKeysNull() {
        assertNull(AgentEvent.fromJson(null))
        assertNull(AgentEvent.fromJson(""))
        // Truncated JSON gives null rather than throwing.
        assertNull(AgentEvent.fromJson("{\"type\": "))
        assertEquals(AgentEvent("info", null), AgentEvent.fromJson("""{"type":"info"}"""))
        assertEquals(AgentEvent(null, "x"), AgentEvent.fromJson("""{"content":"x"}"""))
    }
}
