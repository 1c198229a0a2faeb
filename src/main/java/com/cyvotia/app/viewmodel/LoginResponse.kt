/*
 * Gson target for a login body; loginRequest branches on token alone.
 */
package com.cyvotia.app.viewmodel

data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null
)
