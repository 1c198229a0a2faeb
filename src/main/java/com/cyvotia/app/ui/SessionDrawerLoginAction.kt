/*
 * A login callback that forwards the URL, username and password state values to the login handler.
 */
package com.cyvotia.app.ui

import androidx.compose.runtime.MutableState

private class SessionDrawerLoginAction(
    private val onLogin: (String, String, String) -> Unit,
    private val editingUrl: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The values are read when the callback runs, so the latest edits are sent.
        onLogin(editingUrl.value, username.value, password.value)
    }
}
