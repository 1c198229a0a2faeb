package com.cyvotia.app.ui

private class SessionDrawerPasswordChange(
    private val password: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    /**
     * Replaces the stored password on every change, exactly as typed.
     */
    override fun invoke(value: String) {
        password.value = value
    }
}
