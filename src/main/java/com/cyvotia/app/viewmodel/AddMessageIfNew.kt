package com.cyvotia.app.viewmodel

import com.cyvotia.app.data.ChatMessage

/**
 * Adds [msg] to the list if it's not already present (dedup by ID).
 */
internal fun addMessageIfNew(model: ChatViewModel, msg: ChatMessage) {
    val current = model._messages.value
    val existingIds = current.map { it.id }.toSet()
    if (msg.id !in existingIds) {
        // Assigns a new list built with plus; a duplicate ID leaves it untouched.
        model._messages.value = current + msg
    }
}
