package com.cyvotia.app.viewmodel

/** Reports a login failure, falling back to a generic message. */
internal fun reportLoginError(model: ChatViewModel, error: String?) {
    // A null error falls back to the plain "Login failed" text.
    model._loginError.value = error ?: "Login failed"
}
