/*
 * Describes one search hit by its id, session, role, snippet and timestamp, each defaulting to
 * empty or zero.
 */
package com.cyvotia.app.data

data class SearchResult(
    val id: String = "",
    val session: String = "",
    val role: String = "",
    val snippet: String = "",
    val timestamp: Long = 0L
)
