package net.ralvimex.code.ui.theme

import androidx.compose.ui.graphics.Color

// Catppuccin Mocha palette.
val catppuccinBase = Color(0xFF1E1E2E)
val catppuccinMantle = Color(0xFF181825)
val catppuccinCrust = Color(0xFF11111B)
val catppuccinText = Color(0xFFCDD6F4)
val catppuccinSubtext0 = Color(0xFFA6ADC8)
val catppuccinOverlay0 = Color(0xFF6C7086)
val catppuccinOverlay1 = Color(0xFF7F849C)
val catppuccinSurface0 = Color(0xFF313244)
val catppuccinSurface1 = Color(0xFF45475A)
val catppuccinMauve = Color(0xFFCBA6F7)
val catppuccinBlue = Color(0xFF89B4FA)
val catppuccinPeach = Color(0xFFFAB387)
val catppuccinRed = Color(0xFFF38BA8)

val accentGreen = Color(0xFFA6E3A1)
// The Stop button's background: a red deep enough for its white icon.
val accentRed = Color(0xFFD20F39)
