/*
 * A text-change callback that writes each new value into the shared editing URL state.
 */
package com.cyvotia.app.ui

import androidx.compose.runtime.MutableState

private class SessionDrawerEditingUrlChange(
    private val editingUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        editingUrl.value = value
    }
}
