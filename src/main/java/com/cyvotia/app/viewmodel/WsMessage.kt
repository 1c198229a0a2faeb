/*
 * Pairs a type string with an optional ChatMessage; both default when omitted.
 */
package com.cyvotia.app.viewmodel

import com.cyvotia.app.data.ChatMessage

data class WsMessage(
    val type: String = "",
    val message: ChatMessage? = null
)
