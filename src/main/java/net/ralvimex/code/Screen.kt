/*
 * Declares three screen values: SETUP, CHAT and SETTINGS.
 */
package net.ralvimex.code

enum class Screen {
    SETUP,
    CHAT,
    SETTINGS,
}
