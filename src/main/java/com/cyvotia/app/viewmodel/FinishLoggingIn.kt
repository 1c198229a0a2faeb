package com.cyvotia.app.viewmodel

/** Resets the login-in-progress flag. */
internal fun finishLoggingIn(model: ChatViewModel) {
    // Only clears the flag; any login error set earlier stays.
    model._isLoggingIn.value = false
}
