/*
 * A text-change callback that writes each new value into the shared password state.
 */
package com.cyvotia.app.ui

import androidx.compose.runtime.MutableState

private class SessionDrawerPasswordChange(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
    }
}
