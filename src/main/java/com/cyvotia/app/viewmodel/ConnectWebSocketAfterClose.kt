package com.cyvotia.app.viewmodel

import kotlinx.coroutines.delay

/** Waits before reconnecting after the WebSocket closes. */
internal suspend fun connectWebSocketAfterClose(model: ChatViewModel) {
    // Waits one second; without the delay a close would reconnect immediately.
    delay(1000)
    model.connectWebSocket()
}
