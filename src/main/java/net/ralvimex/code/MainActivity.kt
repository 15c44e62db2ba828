/*
 * Hosts the app's activity and its Compose root, which moves from a setup screen to a chat screen.
 * The activity creates one NativeDownloader and passes it to MainContent. When setup completes,
 * MainContent loads the native agent from the downloader's library path, or falls back to a mock
 * bridge, then builds and initializes an AgentManager. It hands that manager back to the activity
 * through onAgentReady so onDestroy can shut it down. On the chat screen, the sidebar and
 * ChatScreen share the manager, and a counter carries clear requests from the sidebar to the chat.
 */
package net.ralvimex.code

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.ralvimex.code.interop.AgentBridge
import net.ralvimex.code.interop.MockAgentBridge
import net.ralvimex.code.interop.NativeAgent
import net.ralvimex.code.interop.NativeAgentBridge
import net.ralvimex.code.service.AgentManager
import net.ralvimex.code.service.NativeDownloader
import net.ralvimex.code.service.RemoteLogger
import net.ralvimex.code.ui.chat.ChatScreen
import net.ralvimex.code.ui.setup.SetupScreen
import net.ralvimex.code.ui.sidebar.SidebarPanel
import net.ralvimex.code.ui.theme.RalvimexCodeTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so the composition reads an initialized value.
     */
    private lateinit var downloader: NativeDownloader

    // Handed over by MainContent once it creates the manager; shut down with the activity.
    private var agentManager: AgentManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        downloader = NativeDownloader(this)
        RemoteLogger.info("MainActivity created")

        setContent {
            RalvimexCodeTheme {
                // onSetupComplete invokes this lambda, which stores the manager so onDestroy can
                // reach it.
                MainContent(downloader = downloader) { manager ->
                    agentManager = manager
                }
            }
        }
    }

    override fun onDestroy() {
        // If setup never completed, the field is still null and nothing is shut down.
        agentManager?.shutdown()
        RemoteLogger.info("MainActivity destroyed")
        // Own cleanup runs first, then the superclass teardown.
        super.onDestroy()
    }
}

/*
 * Shows the setup screen until the agent is created, then the chat screen
 * wrapped in a ModalNavigationDrawer holding the sidebar.
 */
@Composable
fun MainContent(
    downloader: NativeDownloader,
    onAgentReady: (AgentManager) -> Unit
) {
    // Held with remember, not rememberSaveable, so a recreated activity starts again at SETUP.
    var currentScreen by remember { mutableStateOf(Screen.SETUP) }
    var agentManager by remember { mutableStateOf<AgentManager?>(null) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Coroutines launched here are cancelled when MainContent leaves the composition.
    val scope = rememberCoroutineScope()
    // Bumped by the sidebar's Clear chat; ChatScreen empties its list on each new value.
    var chatClears by remember { mutableIntStateOf(0) }

    when (currentScreen) {
        Screen.SETUP -> {
            SetupScreen(
                downloader = downloader,
                onSetupComplete = {
                    val libPath = downloader.getLibPath()
                    // Falls back to the mock bridge when the native library can't be loaded
                    val bridge: AgentBridge = if (NativeAgent.load(libPath)) {
                        RemoteLogger.info("Native agent loaded", mapOf("path" to libPath))
                        // Reached when NativeAgent.load returned true for libPath.
                        NativeAgentBridge()
                    } else {
                        RemoteLogger.warn("Native agent load failed, using mock", mapOf("path" to libPath))
                        MockAgentBridge()
                    }
                    val manager = AgentManager(bridge)
                    val success = manager.init(null, null, null)
                    RemoteLogger.info("Agent init result", mapOf("success" to success, "native" to NativeAgent.isLoaded))

                    agentManager = manager
                    onAgentReady(manager)
                    currentScreen = Screen.CHAT
                }
            )
        }

        // onSetupComplete sets this screen after init, whatever init returned; the result is only
        // logged.
        Screen.CHAT -> {
            val manager = agentManager
            // onSetupComplete assigns agentManager before switching to CHAT, so this is non-null in
            // practice; if it were null, the screen would stay blank.
            if (manager != null) {
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = true,
                    drawerContent = {
                        ModalDrawerSheet {
                            // Clearing first runs the "clear" slash command on the manager. It
                            // then increments chatClears, for example from 0 to 1, and ChatScreen
                            // empties its list on seeing the new value.
                            SidebarPanel(
                                agentManager = manager,
                                onClearChat = {
                                    manager.slashcmdExec("clear")
                                    chatClears++
                                },
                                onClose = {
                                    scope.launch { drawerState.close() }
                                }
                            )
                        }
                    }
                ) {
                    ChatScreen(
                        agentManager = manager,
                        onOpenDrawer = {
                            scope.launch { drawerState.open() }
                        },
                        clearRequests = chatClears
                    )
                }
            }
        }

        // This state renders nothing.
        Screen.SETTINGS -> {
        }
    }
}
