package net.ralvimex.code.interop

/**
 * Interface for agent communication
 * Allows swapping between native library (libsx.so) and mock implementation
 */
interface AgentBridge {
    /**
     * In MockAgentBridge, Int results use 0 for success and -1 for rejection.
     */
    fun init(repo: String?, model: String?, provider: String?): Int
    fun send(message: String): Int
    /**
     * Returns one pending event as JSON, or null when none is queued.
     */
    fun recv(): String?
    fun shutdown()
    fun isBusy(): Int
    fun interrupt(): Int
    fun interruptMessage(message: String): Int
    fun enqueue(message: String): Int
    fun getcwd(): String
    fun chdir(path: String): Int
    fun slashcmdCount(): Int
    fun slashcmdList(): String
    fun slashcmdSuggest(prefix: String): String
    fun slashcmdExec(command: String): Int
    fun slashcmdReloadCommands(): Int
}
