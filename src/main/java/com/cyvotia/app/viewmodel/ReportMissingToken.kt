package com.cyvotia.app.viewmodel

/** Reports that login returned no token. */
internal fun reportMissingToken(model: ChatViewModel) {
    // Fixed message for a login response that carries no token.
    model._loginError.value = "Login failed: no token returned"
}
