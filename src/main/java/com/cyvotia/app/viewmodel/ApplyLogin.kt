/*
 * Saves the login to state and preferences, then builds the API client for the URL before loading
 * sessions, connecting the WebSocket and registering the push token.
 */
package com.cyvotia.app.viewmodel

/** Applies the logged-in state and loads sessions. */
internal fun applyLogin(model: ChatViewModel, url: String, parsed: LoginResponse, username: String) {
    model._serverUrl.value = url
    // Throws if the token is null.
    model._password.value = parsed.token!!
    model._loggedInUser.value = username
    model.prefs.edit().putString("server_url", url).putString("server_password", parsed.token)
        .putString("logged_in_user", username).apply()
    model.api = model.buildApi(url)
    model.loadSessions()
    model.connectWebSocket()
    model.registerFcmToken()
}
