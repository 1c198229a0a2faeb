/*
 * Holds a session's instructions content and path, and all three default to empty strings.
 */
package com.cyvotia.app.data

data class InstructionsResponse(
    val session: String = "",
    val content: String = "",
    val path: String = ""
)
