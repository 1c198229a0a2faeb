/*
 * Body of the PUT that replaces a session's startup message with content.
 */
package com.cyvotia.app.data

data class StartupMessageUpdateRequest(
    val content: String
)
