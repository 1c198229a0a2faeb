/*
 * A text-change callback that writes each new value into the shared username state.
 */
package com.cyvotia.app.ui

import androidx.compose.runtime.MutableState

private class SessionDrawerUsernameChange(
    private val username: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        username.value = value
    }
}
