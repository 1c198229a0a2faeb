/*
 * Describes one file entry, and every field defaults to an empty string or zero when it is left
 * out.
 */
package com.cyvotia.app.data

data class FileInfo(
    val name: String = "",
    val path: String = "",
    val type: String = "",
    val size: Long = 0,
    val modified: Long = 0,
    val mime: String = ""
)
