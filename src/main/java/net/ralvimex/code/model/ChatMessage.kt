/*
 * Holds one chat entry and maps its type string to the label, color and font style the UI shows
 * for it. An unknown type shows its raw string as the label and is drawn in gray.
 */
package net.ralvimex.code.model

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import java.time.LocalDateTime

data class ChatMessage(
    val id: Int,
    val type: String,
    val content: String,
    val timestamp: LocalDateTime = LocalDateTime.now()
) {
    val isUser: Boolean get() = type == "user"
    /**
     * Only "done" entries are hidden, so unknown types still count as visible.
     */
    val isVisible: Boolean get() = type != "done"

    val typeLabel: String get() = when (type) {
        "thinking" -> "Thinking"
        "assistant" -> "Assistant"
        "tool_call" -> "Tool Call"
        "tool_result" -> "Tool Result"
        "error" -> "Error"
        "info" -> "Info"
        "done" -> "Done"
        "user" -> "You"
        else -> type
    }

    val typeColor: Color get() = when (type) {
        "thinking" -> Color(0xFF9333EA)    // purple
        "assistant" -> Color(0xFFA6E3A1)   // light green
        "tool_call" -> Color(0xFFEA580C)   // orange
        "tool_result" -> Color(0xFF6B7280) // gray
        "error" -> Color(0xFFDC2626)       // red
        "info" -> Color(0xFF6B7280)        // gray
        "done" -> Color(0xFF6B7280)        // gray
        "user" -> Color(0xFF2563EB)        // blue
        else -> Color(0xFF6B7280)          // gray
    }

    /**
     * Only thinking and info entries are set in italics.
     */
    val fontStyle: FontStyle get() = when (type) {
        "thinking", "info" -> FontStyle.Italic
        else -> FontStyle.Normal
    }
}
