package net.ralvimex.code.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.ralvimex.code.model.AgentEvent
import net.ralvimex.code.model.ChatMessage
import net.ralvimex.code.service.AgentManager
import net.ralvimex.code.ui.theme.accentGreen
import net.ralvimex.code.ui.theme.catppuccinBase
import net.ralvimex.code.ui.theme.catppuccinMantle
import net.ralvimex.code.ui.theme.catppuccinOverlay0
import net.ralvimex.code.ui.theme.catppuccinPeach
import net.ralvimex.code.ui.theme.catppuccinSubtext0
import net.ralvimex.code.ui.theme.catppuccinText
import net.ralvimex.code.ui.theme.catppuccinBlue

@Composable
fun ChatScreen(
    agentManager: AgentManager,
    onOpenDrawer: () -> Unit,
    clearRequests: Int = 0
) {
    // Plain remember keeps the history only while ChatScreen stays in composition. It is not saved
    // across configuration changes.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val isBusy by agentManager.busy.collectAsState()
    val currentCwd by agentManager.currentCwd.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var messageSequence by remember { mutableIntStateOf(0) }
    var thinkingStartTime by remember { mutableStateOf<LocalDateTime?>(null) }
    var thinkingElapsed by remember { mutableIntStateOf(0) }
    val awaitingFirstResponse = remember { mutableStateOf(false) }
    val lastSendTime = remember { mutableStateOf(LocalDateTime.now()) }

    // Each new value of clearRequests (the sidebar's Clear chat) empties the list as "/clear" does.
    LaunchedEffect(clearRequests) {
        if (clearRequests > 0) {
            messages.clear()
            messageSequence = 0
        }
    }

    // Update thinking timer while busy
    LaunchedEffect(isBusy) {
        if (isBusy) {
            thinkingStartTime = LocalDateTime.now()
            thinkingElapsed = 0
            // isBusy is read through its State, but a change of isBusy also restarts this effect,
            // so the loop is cancelled at delay() and does not wait for this check. The counter
            // ticks once per second, so the first visible value is 1 after a full second.
            while (isBusy) {
                delay(1000)
                thinkingElapsed++
            }
        } else {
            // When not busy, the timer and its start time are both reset, so the next busy period
            // counts from 0 again.
            thinkingStartTime = null
            thinkingElapsed = 0
        }
    }

    // Collect events from AgentManager
    LaunchedEffect(Unit) {
        agentManager.events.collect { event ->
            handleAgentEvent(event, messages, { ++messageSequence }) {
                if (awaitingFirstResponse.value) {
                    awaitingFirstResponse.value = false
                }
            }
            // The scroll runs in its own coroutine so the animation does not suspend event
            // collection.
            scope.launch {
                // Filtered events add nothing, and the list may have just been cleared, so an
                // empty list must not be scrolled to index -1.
                if (messages.isNotEmpty()) {
                    listState.animateScrollToItem(messages.size - 1)
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(catppuccinBase)
    ) {
        // Top bar
        Surface(
            color = catppuccinMantle,
            shadowElevation = 2.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onOpenDrawer) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu", tint = catppuccinText)
                }
                Text(
                    text = "ralvimex code",
                    color = catppuccinText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                // Status indicator
                StatusIndicator(isBusy = isBusy, currentCwd = currentCwd, messagesSent = agentManager.messagesSent)
            }
        }

        // Messages list
        Box(modifier = Modifier.weight(1f)) {
            if (messages.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("ralvimex code", color = catppuccinOverlay0, style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Send a message to start coding",
                        color = catppuccinOverlay0,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Lazy list keys must be unique among the current items. Ids come only from
                    // ++messageSequence, which goes back to 0 only together with messages.clear().
                    items(messages, key = { it.id }) { msg ->
                        ChatMessageItem(message = msg)
                    }
                }
            }
        }

        // Thinking indicator
        AnimatedVisibility(
            visible = isBusy,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ThinkingIndicator(elapsedSeconds = thinkingElapsed)
        }

        // Input bar
        InputBar(
            isBusy = isBusy,
            onSend = { text ->
                // Add user message to UI
                messages.add(ChatMessage(id = ++messageSequence, type = "user", content = text))

                if (text.startsWith("/")) {
                    // split always yields at least one element, so "/clear all" gives "clear" and
                    // a bare "/" gives an empty command.
                    val cmd = text.removePrefix("/").split(" ")[0]
                    // The "/clear" echo added just above is removed too. Ids restart at 1 after
                    // the reset.
                    if (cmd == "clear") {
                        agentManager.slashcmdExec("clear")
                        messages.clear()
                        messageSequence = 0
                    } else {
                        // Other commands are passed with their arguments, e.g. "/model x" becomes
                        // "model x".
                        agentManager.slashcmdExec(text.removePrefix("/"))
                    }
                } else {
                    awaitingFirstResponse.value = true
                    lastSendTime.value = LocalDateTime.now()
                    val sent = agentManager.send(text)
                    // A failed send produces only a local error row. Nothing arrives from the
                    // agent to replace it.
                    if (!sent) {
                        messages.add(ChatMessage(id = ++messageSequence, type = "error", content = "Failed to send message. Agent may not be initialized."))
                    }
                }
                scope.launch {
                    // The list is non-empty here unless /clear just emptied it.
                    if (messages.isNotEmpty()) {
                        listState.animateScrollToItem(messages.size - 1)
                    }
                }
            },
            onInterrupt = { agentManager.interrupt() },
            onSlashSuggest = { agentManager.slashcmdSuggest(it) }
        )
        // Bottom safe area inset
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * Maps one agent event onto the chat list. Only types not filtered below become messages, with a
 * null type shown as "info" and null content as an empty string. nextId advances the sequence and
 * returns the new id.
 */
private fun handleAgentEvent(
    event: AgentEvent,
    messages: MutableList<ChatMessage>,
    nextId: () -> Int,
    onFirstResponse: () -> Unit
) {
    // This runs before the type filter, so any event clears the flag, including "done", "thinking"
    // and bash events that add no message.
    onFirstResponse()
    when (event.type) {
        "done" -> {
            // Done events are system-level, no UI message needed
        }
        "user" -> {
            // Already added from input bar for immediate UI feedback
        }
        "bash_start", "bash_output", "bash_done" -> {
            // Bash events are not shown as chat messages
        }
        "thinking" -> {
            // Thinking is shown via ThinkingIndicator — don't add as chat message
        }
        else -> {
            messages.add(
                ChatMessage(
                    id = nextId(),
                    type = event.type ?: "info",
                    content = event.content ?: ""
                )
            )
        }
    }
}

@Composable
private fun StatusIndicator(isBusy: Boolean, currentCwd: String?, messagesSent: Int) {
    Row(
        modifier = Modifier.padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    color = if (isBusy) catppuccinPeach else accentGreen,
                    shape = CircleShape
                )
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = if (isBusy) "Thinking" else "Ready",
            color = catppuccinSubtext0,
            fontSize = 11.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
private fun ThinkingIndicator(elapsedSeconds: Int) {
    val infiniteTransition = rememberInfiniteTransition(label = "thinking")
    // Alpha goes 0.4 → 1.0 in 800 ms and reverses, so one full pulse takes 1.6 s.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse
        ),
        label = "thinking_alpha"
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = catppuccinBlue
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Thinking… ${if (elapsedSeconds > 0) "${elapsedSeconds}s" else ""}",
            color = catppuccinBlue.copy(alpha = alpha),
            fontSize = 13.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
