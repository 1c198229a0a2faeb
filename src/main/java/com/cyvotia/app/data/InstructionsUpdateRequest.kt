/*
 * Body of the PUT that replaces a session's instructions with content.
 */
package com.cyvotia.app.data

data class InstructionsUpdateRequest(
    val content: String
)
