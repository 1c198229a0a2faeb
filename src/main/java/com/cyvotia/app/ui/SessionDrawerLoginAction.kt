package com.cyvotia.app.ui

private class SessionDrawerLoginAction(
    private val onLogin: (String, String, String) -> Unit,
    private val editingUrl: androidx.compose.runtime.MutableState<String>,
    private val username: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Reads state at click time, so the latest input is passed in URL, username, password order.
     */
    override fun invoke() {
        onLogin(editingUrl.value, username.value, password.value)
    }
}
