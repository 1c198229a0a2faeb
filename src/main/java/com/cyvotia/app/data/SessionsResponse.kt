/*
 * Wraps a list of SessionInfo that defaults to an empty list rather than null.
 */
package com.cyvotia.app.data

data class SessionsResponse(
    val sessions: List<SessionInfo> = emptyList()
)
