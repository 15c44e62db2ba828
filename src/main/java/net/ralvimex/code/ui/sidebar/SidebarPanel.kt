/*
 * Renders a fixed-width side panel showing the agent's working directory, session details, which
 * engine is active and a button to clear the chat. SidebarPanel reads the current directory and
 * busy flag from AgentManager as Compose state, so changes to either redraw the panel. Its cards
 * are built from SidebarSection, which draws a header row and a tinted body column, with InfoRow
 * lining up label–value pairs inside. The panel itself holds no state; clearing the chat and
 * closing the panel are left to the caller through the two callbacks.
 */
package net.ralvimex.code.ui.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ralvimex.code.R
import net.ralvimex.code.interop.NativeAgent
import net.ralvimex.code.service.AgentManager
import net.ralvimex.code.service.RemoteLogger
import net.ralvimex.code.ui.theme.catppuccinMantle
import net.ralvimex.code.ui.theme.catppuccinOverlay0
import net.ralvimex.code.ui.theme.catppuccinOverlay1
import net.ralvimex.code.ui.theme.catppuccinSubtext0
import net.ralvimex.code.ui.theme.catppuccinSurface0
import net.ralvimex.code.ui.theme.catppuccinSurface1
import net.ralvimex.code.ui.theme.catppuccinText

@Composable
fun SidebarPanel(
    agentManager: AgentManager,
    onClearChat: () -> Unit,
    onClose: () -> Unit
) {
    // Collecting both values here subscribes the panel, so a change in directory or busy state
    // recomposes it without the caller passing them in.
    val cwd  by agentManager.currentCwd.collectAsState()
    val busy by agentManager.busy.collectAsState()

    // fillMaxHeight gives the column a bounded height, which the weighted spacer further down
    // needs in order to take up the leftover space.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(300.dp)
            .background(catppuccinMantle)
            .padding(16.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // ── Branding ──────────────────────────────────────────────────────
        Text(
            text       = "ralvimex code",
            color      = catppuccinText,
            fontWeight = FontWeight.Bold,
            style      = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text       = "Agent running locally on device",
            color      = catppuccinOverlay0,
            style      = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(24.dp))
        HorizontalDivider(color = catppuccinSurface0)
        Spacer(Modifier.height(16.dp))

        // ── Working directory ─────────────────────────────────────────────
        SidebarSection(Icons.Default.FolderOpen, "Working Directory") {
            // A null directory shows "Not set"; longer paths are cut to three lines and end in an
            // ellipsis rather than stretching the card.
            Text(
                text      = cwd ?: "Not set",
                color     = catppuccinSubtext0,
                style     = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize   = 12.sp,
                ),
                maxLines  = 3,
                overflow  = TextOverflow.Ellipsis,
                modifier  = Modifier.padding(bottom = 8.dp),
            )
        }

        Spacer(Modifier.height(16.dp))

        // ── Session info ──────────────────────────────────────────────────
        SidebarSection(Icons.Default.Info, "Session Info") {
            // The session id is read from RemoteLogger at composition time rather than collected
            // as state.
            InfoRow("Session",  RemoteLogger.sessionId)
            // Unlike cwd and busy, this count is read directly from AgentManager rather than
            // collected as state in this function.
            InfoRow("Messages sent", agentManager.messagesSent.toString())
            // Follows the collected busy flag, so the label switches between "Thinking" and
            // "Ready" as the agent starts and finishes work.
            InfoRow("Status",   if (busy) "Thinking" else "Ready")
        }

        Spacer(Modifier.height(16.dp))

        // ── Agent info ────────────────────────────────────────────────────
        SidebarSection(Icons.Default.Terminal, "Agent") {
            // Shows the native library label only when NativeAgent reports it loaded; otherwise it
            // shows "Mock".
            InfoRow("Engine", if (NativeAgent.isLoaded) "libsx.so (native)" else "Mock")
        }

        // Takes all vertical space left over after the sections, which pushes the divider and
        // Quick Actions block to the bottom of the panel.
        Spacer(Modifier.weight(1f))
        HorizontalDivider(color = catppuccinSurface0)
        Spacer(Modifier.height(12.dp))

        // ── Clear chat button ─────────────────────────────────────────────
        Text(
            text       = "Quick Actions",
            color      = catppuccinOverlay0,
            fontWeight = FontWeight.Bold,
            style      = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The click clears the chat first and then closes the panel, so the clear request is made
        // before the sidebar is dismissed.
        OutlinedButton(
            onClick  = { onClearChat(); onClose() },
            modifier = Modifier.fillMaxWidth(),
            colors   = ButtonDefaults.outlinedButtonColors(
                contentColor   = catppuccinText,
            ),
            border   = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(catppuccinSurface1)),
            shape    = RoundedCornerShape(8.dp),
        ) {
            Text(stringResource(R.string.clear_chat))
        }
    }
}

// ── Shared sidebar section composable ────────────────────────────────────────

@Composable
private fun SidebarSection(
    icon: ImageVector,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header row and the body column are emitted as separate siblings into the caller's column
    // rather than being wrapped together, so they stack there one after the other.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier          = Modifier.padding(bottom = 8.dp),
    ) {
        // The icon is given no content description, so only the title text beside it carries the
        // section's meaning.
        Icon(icon, null, tint = catppuccinOverlay0, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            text       = title,
            color      = catppuccinOverlay0,
            fontWeight = FontWeight.Bold,
            style      = MaterialTheme.typography.labelMedium,
        )
    }
    // Modifier order matters: clipping before the background rounds the tinted fill, and padding
    // after it keeps the 12 dp inset inside the tinted area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(catppuccinSurface0.copy(alpha = 0.5f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween places the label at the left edge and the value at the right edge of the
    // full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.Top,
    ) {
        Text(label,  color = catppuccinOverlay1, style = MaterialTheme.typography.bodySmall)
        // The value has no line limit, so a long value such as a session id can run onto extra
        // lines, and Top alignment keeps the label level with its first line.
        Text(
            value,
            color = catppuccinSubtext0,
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            ),
        )
    }
}
