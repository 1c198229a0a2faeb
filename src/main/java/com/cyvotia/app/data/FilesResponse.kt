/*
 * Holds a list of FileInfo entries for one path, and the list is empty by default.
 */
package com.cyvotia.app.data

data class FilesResponse(
    val files: List<FileInfo> = emptyList(),
    val path: String = ""
)
