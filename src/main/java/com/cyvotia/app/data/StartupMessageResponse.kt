/*
 * Groups session, content and path as three strings, each with a default value.
 */
package com.cyvotia.app.data

data class StartupMessageResponse(
    val session: String = "",
    val content: String = "",
    val path: String = ""
)
