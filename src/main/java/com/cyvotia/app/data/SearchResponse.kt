/*
 * Pairs a query string with its SearchResult list, and both are empty by default.
 */
package com.cyvotia.app.data

data class SearchResponse(
    val results: List<SearchResult> = emptyList(),
    val query: String = ""
)
