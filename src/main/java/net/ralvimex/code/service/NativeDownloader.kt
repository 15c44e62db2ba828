package net.ralvimex.code.service

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the agent engine, libsx.so, into the app's files folder, where NativeAgent.load
 * picks it up.
 */
class NativeDownloader(context: Context) {

    data class Progress(val percent: Int, val status: String)

    companion object {
        private const val LIB_NAME = "libsx.so"

        // The download server's address is a setting, so runs and tests can point it elsewhere.
        private const val DEFAULT_URL = "https://downloads.example/ralvimex/libsx.so"

        private fun downloadUrl(): String = System.getProperty("ralvimex.download.url", DEFAULT_URL)
    }

    private val libFile = File(context.filesDir, LIB_NAME)

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun getLibPath(): String = libFile.absolutePath

    fun isAlreadyDownloaded(): Boolean = libFile.isFile && libFile.length() > 0

    /**
     * Fetches the engine on an IO thread. The bytes go to a part file that replaces libsx.so only
     * once it is complete; a failed answer or a broken connection throws with a message and leaves
     * no file behind.
     */
    suspend fun download(onProgress: (Progress) -> Unit, onLog: (String) -> Unit) = withContext(Dispatchers.IO) {
        val url = downloadUrl()
        val part = File(libFile.parentFile, "$LIB_NAME.part")
        onLog("Downloading $LIB_NAME from $url")
        onProgress(Progress(0, "Connecting…"))
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Server answered HTTP ${response.code}")
                val body = response.body ?: throw IOException("Server sent no body")
                val total = body.contentLength()
                onLog("Server answered HTTP ${response.code}, ${if (total >= 0) "$total bytes" else "size unknown"}")
                libFile.parentFile?.mkdirs()
                var received = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            received += n
                            val percent = if (total > 0) (received * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(Progress(percent, "Downloading… ${received / 1024} KB"))
                            }
                        }
                    }
                }
                onLog("Received $received bytes")
                if (!part.renameTo(libFile)) throw IOException("Could not install $LIB_NAME")
                onLog("Installed to ${libFile.absolutePath}")
                onProgress(Progress(100, "Installed"))
            }
        } catch (e: IOException) {
            part.delete()
            throw e
        }
    }
}
