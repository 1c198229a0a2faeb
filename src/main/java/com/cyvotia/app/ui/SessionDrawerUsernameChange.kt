package com.cyvotia.app.ui

private class SessionDrawerUsernameChange(
    private val username: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    /**
     * Replaces the stored username on every change, with no trimming.
     */
    override fun invoke(value: String) {
        username.value = value
    }
}
