/*
 * Gson target for a failed response body; error stays null when absent.
 */
package com.cyvotia.app.viewmodel

data class ErrorResponse(
    val error: String? = null
)
