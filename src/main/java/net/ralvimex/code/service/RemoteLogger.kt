package net.ralvimex.code.service

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/**
 * Fire-and-forget structured logger.
 *
 * POSTs batches of JSON log entries to the log ingestion endpoint.
 * Network delivery runs on a background coroutine, logging calls never throw,
 * and events are silently dropped on network failure so they never affect
 * app behaviour.
 *
 * Usage:
 *   RemoteLogger.info("service started", mapOf("version" to "1.0.0"))
 *   RemoteLogger.error("request failed", mapOf("status" to 500, "url" to "..."))
 *   RemoteLogger.fatal("unhandled crash", mapOf("exception" to e.toString()))
 */
object RemoteLogger {

    // The default endpoint; the JVM system property ralvimex.log.endpoint, read at each send,
    // points it elsewhere.
    private const val ENDPOINT =
        "https://logs.example/api/platform/websites/logsendapi"

    private const val APP_NAME = "demoapp-android"

    // Batch size before an automatic flush
    private const val MAX_BATCH_SIZE = 10
    // Periodic flush interval
    private const val FLUSH_INTERVAL_MS = 2_000L

    /**
     * Bounds each blocking send: 10 s to connect and 10 s between reads.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Events queued until the next batch flush
    private val buffer = ConcurrentLinkedQueue<JSONObject>()

    // Session ID — stable for this process lifetime, identifies each run
    val sessionId: String = UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * Falls back to "unknown" if reading Build.MODEL throws.
     */
    private val deviceName: String = try { Build.MODEL } catch (_: Exception) { "unknown" }

    private var scope: CoroutineScope? = null
    private var flushJob: Job? = null

    // Makes a second init() a no-op
    private var initialized = false

    // ── Init / shutdown ───────────────────────────────────────────────────────

    fun init() {
        if (initialized) return
        initialized = true
        // SupervisorJob keeps a failed send from cancelling the flush loop; IO suits the blocking
        // execute().
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        flushJob = scope?.launch {
            while (isActive) {
                // The delay comes first, so the first timed flush happens 2 s after init().
                delay(FLUSH_INTERVAL_MS)
                flush()
            }
        }
    }

    fun shutdown() {
        try {
            // Stop the timer loop, then flush until the queue is empty and wait for the launched
            // sends before the scope is cancelled.
            flushJob?.cancel()
            while (buffer.isNotEmpty()) flush()
            runBlocking { scope?.coroutineContext?.job?.children?.toList()?.joinAll() }
            scope?.cancel()
            // Allows a later init() to start the logger again
            initialized = false
        } catch (_: Exception) {}
    }

    // ── Log methods ───────────────────────────────────────────────────────────

    fun debug(message: String, payload: Map<String, Any?>? = null) =
        enqueue("debug", message, payload)

    fun info(message: String, payload: Map<String, Any?>? = null) =
        enqueue("info", message, payload)

    fun warn(message: String, payload: Map<String, Any?>? = null) =
        enqueue("warn", message, payload)

    fun error(message: String, payload: Map<String, Any?>? = null) =
        enqueue("error", message, payload)

    fun fatal(message: String, payload: Map<String, Any?>? = null) {
        enqueue("fatal", message, payload)
        // Only the oldest 10 queued entries go out here; if more are waiting, this entry is sent
        // by a later flush.
        flush() // fatal events flush immediately
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun enqueue(level: String, message: String, payload: Map<String, Any?>?) {
        try {
            val entry = JSONObject().apply {
                put("app", APP_NAME)
                put("session", sessionId)
                put("device", deviceName)
                put("level", level)
                put("message", message)
                put("timestamp", System.currentTimeMillis())
                // Rebuilt per entry, e.g. "Android 14 (API 34)".
                put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                payload?.let { p ->
                    put("payload", JSONObject().apply {
                        // A null value is stored as JSON null, because put() with null would
                        // remove the key instead.
                        p.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
                    })
                }
            }
            buffer.add(entry)
            // Reaching 10 entries sends one full batch without waiting for the timer.
            if (buffer.size >= MAX_BATCH_SIZE) flush()
        } catch (_: Exception) {
            // Logger must never crash the caller
        }
    }

    /**
     * Takes up to one batch from the buffer and sends it in the background.
     */
    fun flush() {
        try {
            if (buffer.isEmpty()) return
            val batch = mutableListOf<JSONObject>()
            // At most 10 entries per request; anything left stays queued for the next flush.
            while (batch.size < MAX_BATCH_SIZE) {
                val entry = buffer.poll() ?: break
                batch.add(entry)
            }
            // Another thread may have drained the queue between the isEmpty check and polling.
            if (batch.isEmpty()) return

            val body = JSONObject().apply {
                put("logs", JSONArray().apply {
                    batch.forEach { put(it) }
                })
            }.toString()

            val request = Request.Builder()
                .url(System.getProperty("ralvimex.log.endpoint", ENDPOINT))
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // Before init() the scope is null, so the batch already polled from the buffer is
            // dropped unsent.
            scope?.launch {
                try {
                    // execute() blocks this IO thread; close() releases the response, whose status
                    // is ignored.
                    client.newCall(request).execute().close()
                } catch (_: Exception) {
                    // Log delivery failure is silent
                }
            }
        } catch (_: Exception) {}
    }
}
