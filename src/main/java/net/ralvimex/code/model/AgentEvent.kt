/*
 * Turns one JSON event string into a type and content pair, yielding null rather than throwing for
 * null, empty or malformed input.
 */
package net.ralvimex.code.model

import org.json.JSONObject

data class AgentEvent(
    val type: String?,
    val content: String?
) {
    companion object {
        fun fromJson(json: String?): AgentEvent? {
            if (json.isNullOrEmpty()) return null
            return try {
                val obj = JSONObject(json)
                // A missing key becomes null.
                AgentEvent(
                    type = obj.optString("type", null),
                    content = obj.optString("content", null)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
