/*
 * Carries ChatMessage items plus has_more, which defaults to false so an omitted flag means no
 * further messages.
 */
package com.cyvotia.app.data

data class HistoryResponse(
    val messages: List<ChatMessage> = emptyList(),
    val has_more: Boolean = false
)
