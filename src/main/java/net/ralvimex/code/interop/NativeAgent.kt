/*
 * Loads a native library once from an absolute path and declares its JNI entry points for agent
 * control, slash commands and configuration. The external functions are linked only after load
 * succeeds. Calling one before that throws UnsatisfiedLinkError.
 */
package net.ralvimex.code.interop

/**
 * JNI bridge to libsx.so
 */
object NativeAgent {

    /**
     * Becomes true only after System.load returns normally.
     */
    private var loaded = false

    fun load(libPath: String): Boolean {
        // Repeated calls return true without loading again. A link failure returns false, and
        // other errors propagate.
        if (loaded) return true
        return try {
            System.load(libPath)
            loaded = true
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    val isLoaded: Boolean get() = loaded

    /**
     * Initialize the agent.
     * @param repo Workspace root directory path
     * @param model Model name or null for default
     * @param provider Provider name or null for default
     */
    external fun sxInit(repo: String?, model: String?, provider: String?): Int

    external fun sxSend(message: String): Int

    external fun sxRecv(): String?

    external fun sxShutdown()

    external fun sxIsBusy(): Int

    external fun sxInterrupt(): Int

    external fun sxInterruptMessage(message: String): Int

    external fun sxEnqueue(message: String): Int

    external fun sxGetcwd(): String

    external fun sxChdir(path: String): Int

    external fun sxSlashcmdCount(): Int

    external fun sxSlashcmdList(): String

    external fun sxSlashcmdSuggest(prefix: String): String

    external fun sxSlashcmdExec(command: String): Int

    external fun sxSlashcmdReloadCommands(): Int

    external fun sxFree(ptr: Long)

    external fun sxConfigGetValue(key: String): String?

    external fun sxConfigGetBoolValue(key: String, defaultVal: Int): Int

    external fun sxConfigGetIntValue(key: String, defaultVal: Int): Int

    external fun sxConfigSetValue(key: String, value: String): Int

    external fun sxConfigSaveValue(key: String, value: String): Int

    external fun sxConfigRefresh(): Int

    external fun sxConfigEntryCount(): Int
}
