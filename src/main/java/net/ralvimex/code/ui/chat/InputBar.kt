/*
 * Renders a chat composer: a multi-line text field with a send/interrupt button, and above it a
 * fading list of slash-command suggestions. The text state drives everything. Each change reruns
 * an effect that, while the text is a single "/word", asks the caller for suggestions as a JSON
 * array string, parses them into SlashCommand items and shows or hides the list. The Enter key,
 * the IME send action and the button all send through one local helper, which trims, forwards and
 * clears. isBusy turns the button into an interrupt button, blocks sending, and lets Escape call
 * onInterrupt.
 */
package net.ralvimex.code.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ralvimex.code.ui.theme.*
import org.json.JSONArray

// ── Input Bar with Slash Commands + Keyboard Shortcuts ──

@Composable
fun InputBar(
    isBusy: Boolean,
    onSend: (String) -> Unit,
    onInterrupt: () -> Unit,
    onSlashSuggest: (String) -> String?,
    modifier: Modifier = Modifier,
) {
    // The draft text lives only in remember, so it survives recomposition but is not saved when
    // the activity is recreated.
    var text by remember { mutableStateOf("") }
    var showSlashSuggestions by remember { mutableStateOf(false) }
    var slashSuggestions by remember { mutableStateOf<List<SlashCommand>>(emptyList()) }
    val focusRequester = remember { FocusRequester() }

    // React to text changes for slash command suggestions
    LaunchedEffect(text) {
        // Suggestions are fetched only while the command word is being typed: "/he" qualifies, but
        // "/help me" does not because the space ends it. Picking a suggestion writes "/name " with
        // a trailing space, so this check then fails and the list stays closed.
        if (text.startsWith("/") && !text.contains(" ")) {
            // A bare "/" yields an empty prefix, which is still passed to onSlashSuggest.
            val prefix = text.removePrefix("/")
            // The callback is called synchronously inside the effect, and a null result means
            // there is nothing to show.
            val json = onSlashSuggest(prefix)
            if (json != null) {
                try {
                    // Each element must be an object with a "name" string and may have a
                    // "description". If one entry lacks "name", getString throws and the catch
                    // below clears the whole list, not just that entry.
                    val arr = JSONArray(json)
                    val cmds = mutableListOf<SlashCommand>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        cmds.add(SlashCommand(
                            name = obj.getString("name"),
                            description = obj.optString("description", ""),
                        ))
                    }
                    // The new list replaces the old one. An empty JSON array leaves the panel
                    // hidden.
                    slashSuggestions = cmds
                    showSlashSuggestions = cmds.isNotEmpty()
                } catch (_: Exception) {
                    slashSuggestions = emptyList()
                    showSlashSuggestions = false
                }
            } else {
                slashSuggestions = emptyList()
                showSlashSuggestions = false
            }
        } else {
            // Only the visibility flag is cleared here, and slashSuggestions keeps its items, so
            // the fade-out animation still shows the last entries.
            showSlashSuggestions = false
        }
    }

    // This local helper reads text and isBusy as they are in the current composition. Input that
    // is only whitespace is ignored, and "  hi \n" is sent as "hi". While busy, nothing is sent
    // and the draft is kept.
    fun sendMessage() {
        val trimmed = text.trim()
        if (trimmed.isNotEmpty() && !isBusy) {
            onSend(trimmed)
            text = ""
            showSlashSuggestions = false
        }
    }

    Column(modifier = modifier.background(catppuccinMantle)) {
        // Slash command suggestions (appear above input)
        AnimatedVisibility(
            visible = showSlashSuggestions,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The panel is capped at 200dp, and the LazyColumn scrolls through any commands that
            // do not fit.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp)
                    .padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(catppuccinSurface0),
            ) {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(slashSuggestions) { command ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The trailing space lets the user type arguments straight
                                    // away. It also makes the effect stop suggesting, because the
                                    // text now contains a space.
                                    text = "/${command.name} "
                                    showSlashSuggestions = false
                                }
                                .padding(12.dp, 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "/${command.name}",
                                fontFamily = JetBrainsMono,
                                color = catppuccinMauve,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // optString falls back to "" when there is no description, so the
                            // spacer and the second Text are skipped for such commands.
                            if (command.description.isNotEmpty()) {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = command.description,
                                    fontFamily = JetBrainsMono,
                                    color = catppuccinOverlay0,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Input field row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Text field
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown) {
                            // Only KeyDown events are handled; KeyUp falls through as unconsumed.
                            // Enter without Shift sends and is consumed, so no newline is
                            // inserted. Shift+Enter returns false, so the field inserts a newline.
                            // On-screen keyboards send through keyboardActions instead.
                            when {
                                // Enter to send (without shift)
                                event.key == Key.Enter && !event.isShiftPressed -> {
                                    sendMessage()
                                    true
                                }
                                // Escape to interrupt agent
                                event.key == Key.Escape -> {
                                    // Escape is consumed even when the agent is idle, so the key
                                    // never reaches the field or its parents.
                                    if (isBusy) onInterrupt()
                                    true
                                }
                                else -> false
                            }
                        } else false
                    },
                placeholder = {
                    Text(
                        if (isBusy) "Agent is thinking…" else "Message ralvimex…",
                        color = catppuccinOverlay0,
                    )
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = { sendMessage() }),
                singleLine = false,
                maxLines = 5,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = catppuccinText,
                    unfocusedTextColor = catppuccinText,
                    focusedContainerColor = catppuccinSurface0,
                    unfocusedContainerColor = catppuccinSurface0,
                    cursorColor = catppuccinBlue,
                    focusedBorderColor = catppuccinSurface1,
                    unfocusedBorderColor = catppuccinSurface0,
                ),
            )

            Spacer(Modifier.width(8.dp))

            // Send / Interrupt button
            IconButton(
                onClick = {
                    if (isBusy) onInterrupt()
                    else sendMessage()
                },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // Busy takes priority, so the button is red whatever the text is.
                            // Otherwise it is blue only when the text has a non-whitespace
                            // character. The button stays clickable when muted, but sendMessage
                            // ignores blank input.
                            isBusy -> accentRed
                            text.isNotBlank() -> catppuccinBlue
                            else -> catppuccinSurface1
                        }
                    ),
            ) {
                // The icon, its accessibility label and its tint follow the same isBusy/text state
                // as the background. White is used on the red and blue backgrounds, and the muted
                // overlay colour is used on the idle surface.
                Icon(
                    if (isBusy) Icons.Default.Stop else Icons.AutoMirrored.Filled.Send,
                    contentDescription = if (isBusy) "Interrupt" else "Send",
                    modifier = Modifier.size(22.dp),
                    tint = if (isBusy || text.isNotBlank()) Color.White else catppuccinOverlay0,
                )
            }
        }
    }
}
