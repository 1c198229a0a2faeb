/*
 * Wraps the ChatMessage items returned by a poll, and the list is empty when none are given.
 */
package com.cyvotia.app.data

data class PollResponse(
    val messages: List<ChatMessage> = emptyList()
)
