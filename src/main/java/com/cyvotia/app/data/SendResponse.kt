/*
 * Holds a send result as three flags and an optional ChatMessage, defaulting to false and null.
 */
package com.cyvotia.app.data

data class SendResponse(
    val success: Boolean = false,
    val message: ChatMessage? = null,
    val delivered: Boolean = false,
    val command: Boolean = false
)
