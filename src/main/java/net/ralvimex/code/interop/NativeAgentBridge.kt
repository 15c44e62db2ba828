/*
 * Implements AgentBridge by forwarding each call directly to the matching NativeAgent function,
 * with no checks, state or conversion of its own. NativeAgent.load must have succeeded before any
 * call. Return codes and event strings come entirely from native code, and NativeAgent's
 * configuration and free functions are not reachable through this class.
 */
package net.ralvimex.code.interop

/**
 * Real agent for production when libsx.so is available
 */
class NativeAgentBridge : AgentBridge {
    override fun init(repo: String?, model: String?, provider: String?): Int = NativeAgent.sxInit(repo, model, provider)
    override fun send(message: String): Int = NativeAgent.sxSend(message)
    override fun recv(): String? = NativeAgent.sxRecv()
    override fun shutdown() = NativeAgent.sxShutdown()
    override fun isBusy(): Int = NativeAgent.sxIsBusy()
    override fun interrupt(): Int = NativeAgent.sxInterrupt()
    override fun interruptMessage(message: String): Int = NativeAgent.sxInterruptMessage(message)
    override fun enqueue(message: String): Int = NativeAgent.sxEnqueue(message)
    override fun getcwd(): String = NativeAgent.sxGetcwd()
    override fun chdir(path: String): Int = NativeAgent.sxChdir(path)
    override fun slashcmdCount(): Int = NativeAgent.sxSlashcmdCount()
    override fun slashcmdList(): String = NativeAgent.sxSlashcmdList()
    override fun slashcmdSuggest(prefix: String): String = NativeAgent.sxSlashcmdSuggest(prefix)
    override fun slashcmdExec(command: String): Int = NativeAgent.sxSlashcmdExec(command)
    override fun slashcmdReloadCommands(): Int = NativeAgent.sxSlashcmdReloadCommands()
}
