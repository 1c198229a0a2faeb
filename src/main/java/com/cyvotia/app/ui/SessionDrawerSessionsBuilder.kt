/*
 * Fills a lazy list with one session row per entry, in list order. A row is marked selected when
 * its name equals the current session name, and clicking a row reports that name.
 */
package com.cyvotia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.cyvotia.app.data.SessionInfo

internal class SessionDrawerSessionsBuilder(
    private val displaySessions: List<SessionInfo>,
    private val currentSession: String?,
    private val onSessionSelected: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(displaySessions) { session ->
            SessionItem(
                name = session.name,
                isSelected = session.name == currentSession,
                isOnline = session.online,
                hasPending = session.has_pending,
                onClick = { onSessionSelected(session.name) },
            )
        }
    }
}
