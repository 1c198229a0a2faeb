/*
 * Supplies a LazyColumn content block that emits one SearchResultItem per result and passes each
 * row's own result to the click callback.
 */
package com.cyvotia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.cyvotia.app.data.SearchResult

internal class SearchResultsLazyColumn(
    private val results: List<SearchResult>,
    private val onResultClick: (SearchResult) -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Keying rows by id lets Compose keep each row's state attached to its result when the
        // list changes order, and duplicate ids make LazyColumn throw.
        lazyColumn.items(
            items = results,
            key = { it.id },
        ) { result ->
            // Keep the click handler stable across recompositions for the same callback and result
            val onClick = remember(onResultClick, result) { { onResultClick(result) } }
            SearchResultItem(result, onClick)
        }
    }
}
