/*
 * Holds one session's name with its online and has_pending flags, all with defaults.
 */
package com.cyvotia.app.data

data class SessionInfo(
    val name: String = "",
    val online: Boolean = false,
    val has_pending: Boolean = false
)
