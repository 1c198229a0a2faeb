/*
 * Wraps a single output string, so every field here has a default value.
 */
package com.cyvotia.app.data

data class WatchResponse(
    val output: String = ""
)
