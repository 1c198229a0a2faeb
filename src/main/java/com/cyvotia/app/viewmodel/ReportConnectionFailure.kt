package com.cyvotia.app.viewmodel

/** Reports an error during login with a descriptive message. */
internal fun reportConnectionFailure(model: ChatViewModel, e: Exception) {
    // A null exception message appears as the text "null" here.
    model._loginError.value = "Connection failed: ${e.message}"
}
