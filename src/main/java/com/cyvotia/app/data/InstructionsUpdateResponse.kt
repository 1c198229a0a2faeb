/*
 * Reports an instructions update, with success defaulting to false, size to zero and session to an
 * empty string.
 */
package com.cyvotia.app.data

data class InstructionsUpdateResponse(
    val success: Boolean = false,
    val session: String = "",
    val size: Int = 0
)
