package com.cyvotia.app.data

/**
 * Every field has a default, so a message missing fields on the wire still parses.
 */
data class ChatMessage(
    val id: String = "",
    val sessionId: String = "",
    val role: String = "",
    val content: String = "",
    val timestamp: Long = 0L,
    val delivered: Boolean = false
)
