/*
 * Holds a success flag, a session name and an Int size, each with a default.
 */
package com.cyvotia.app.data

data class StartupMessageUpdateResponse(
    val success: Boolean = false,
    val session: String = "",
    val size: Int = 0
)
