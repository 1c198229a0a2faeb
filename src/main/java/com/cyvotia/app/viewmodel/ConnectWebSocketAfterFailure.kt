package com.cyvotia.app.viewmodel

import kotlinx.coroutines.delay

/** Waits before reconnecting after a WebSocket failure. */
internal suspend fun connectWebSocketAfterFailure(model: ChatViewModel) {
    // Waits three seconds, longer than the one-second wait after a close.
    delay(3000)
    model.connectWebSocket()
}
