/*
 * Bundles a name and description; equality compares both fields.
 */
package net.ralvimex.code.ui.chat

internal data class SlashCommand(val name: String, val description: String)
