package com.cyvotia.app.data

// --- Request bodies ---
data class SendRequest(
    val session: String,
    val message: String
)
