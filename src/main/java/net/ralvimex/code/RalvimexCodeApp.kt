/*
 * Starts the remote logger when the process starts and logs device, OS and session details. It
 * then installs a process-wide uncaught-exception handler that logs the crash, flushes, and passes
 * the crash to whatever handler was installed before it. onTerminate logs one last entry and shuts
 * the logger down.
 */
package net.ralvimex.code

import android.app.Application
import android.os.Build
import net.ralvimex.code.service.RemoteLogger

class RalvimexCodeApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before the first info call so the startup entry and the session id have a logger to
        // go to.
        RemoteLogger.init()
        RemoteLogger.info("App started", mapOf(
            "device" to Build.MODEL,
            "os" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "manufacturer" to Build.MANUFACTURER,
            "session" to RemoteLogger.sessionId
        ))

        // Log uncaught exceptions from any thread, then hand them to the previous handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            RemoteLogger.fatal("Unhandled exception", mapOf(
                "exception" to throwable.javaClass.name,
                "message" to (throwable.message ?: ""),
                "stack" to throwable.stackTraceToString().take(2000),
                "thread" to thread.name
            ))
            // Flushes before delegating because the previous handler may end the process, which
            // would lose buffered entries.
            RemoteLogger.flush()
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun onTerminate() {
        RemoteLogger.info("App terminating")
        RemoteLogger.shutdown()
        super.onTerminate()
    }
}
