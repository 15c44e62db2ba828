package net.ralvimex.code

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import net.ralvimex.code.service.AgentManager
import net.ralvimex.code.service.NativeDownloader
import net.ralvimex.code.service.RemoteLogger
import net.ralvimex.code.ui.theme.RalvimexCodeTheme

class MainActivity : ComponentActivity() {
    private lateinit var downloader: NativeDownloader

    // Handed over by MainContent once it creates the manager; shut down with the activity.
    private var agentManager: AgentManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Must be assigned before setContent, because MainContent reads this lateinit field.
        downloader = NativeDownloader(this)
        RemoteLogger.info("MainActivity created")

        setContent {
            RalvimexCodeTheme {
                MainContent(downloader = downloader) { manager ->
                    agentManager = manager
                }
            }
        }
    }

    override fun onDestroy() {
        // Null when MainContent never handed over a manager, so the safe call skips shutdown; it
        // runs before super.onDestroy so the manager stops while the activity still exists.
        agentManager?.shutdown()
        RemoteLogger.info("MainActivity destroyed")
        super.onDestroy()
    }
}
