/*
 * Draws one chat message as a rounded bubble inside a full-width row, taking its placement,
 * colours, label and font style from the ChatMessage it is given. The row sets which side the
 * bubble sits on, the column inside it paints the bubble, and the two Text nodes stack the label
 * above the content.
 */
package net.ralvimex.code.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ralvimex.code.model.ChatMessage
import net.ralvimex.code.ui.theme.catppuccinCrust
import net.ralvimex.code.ui.theme.catppuccinMantle
import net.ralvimex.code.ui.theme.catppuccinText

/**
 * One chat row: the type label in the type's colour above the content. The user's rows sit on the
 * right on the darkest surface; every other row sits on the left.
 */
@Composable
fun ChatMessageItem(message: ChatMessage) {
    // The row fills the width so that Arrangement.End has room to push the user's bubble to the
    // right edge; in a row only as wide as its child, both arrangements would look the same.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start,
    ) {
        // widthIn caps the bubble at 320dp, so long content wraps inside it rather than spanning
        // the screen. The background is applied before the padding, so the coloured rounded area
        // also covers the 12dp by 8dp inner space.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(
                    if (message.isUser) catppuccinCrust else catppuccinMantle,
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The label's text and colour both come from the message, so every message type is
            // told apart by its label alone.
            Text(
                text = message.typeLabel,
                color = message.typeColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            // The content always uses the shared text colour; only its font style varies, and that
            // style comes from the message.
            Text(
                text = message.content,
                color = catppuccinText,
                fontStyle = message.fontStyle,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
