/*
 * Sends a blocking login request for ChatViewModel and hands the result to report helpers on the
 * Main dispatcher. Because execute() blocks its thread, callers need to run this on a background
 * dispatcher. The finally block makes finishLoggingIn run after every outcome.
 */
package com.cyvotia.app.viewmodel

import android.app.Application
import com.cyvotia.app.util.SslHelper
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts the credentials to the server's login endpoint and reports the outcome on the main thread.
 */
internal suspend fun ChatViewModel.loginRequest(url: String, username: String, password: String) {
    try {
        val loginUrl = url.trimEnd('/') + "/api/login"
        // Gson builds the body, escaping any quotes or backslashes in the credentials.
        val jsonObj = JsonObject().apply {
            addProperty("username", username)
            addProperty("password", password)
        }
        val body = jsonObj.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(loginUrl).post(body).build()

        val response = SslHelper.createTrustedOkHttpClient(getApplication<Application>()).build()
            .newCall(request).execute()

        // use closes the response even when parsing inside it throws.
        response.use { resp ->
            val respBody = resp.body?.string() ?: ""

            // Only exactly 200 counts as success; a 201 goes to the error branch.
            if (resp.code == 200) {
                val parsed = gson.fromJson(respBody, LoginResponse::class.java)
                // The ok flag is never read; the presence of a token alone decides.
                if (parsed.token != null) {
                    withContext(Dispatchers.Main) {
                        applyLogin(this@loginRequest, url, parsed, username)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        reportMissingToken(this@loginRequest)
                    }
                }
            } else {
                // Falls back to "HTTP <code>" only when parsing throws; a JSON body without an
                // error field yields null.
                val error = try {
                    gson.fromJson(respBody, ErrorResponse::class.java).error
                } catch (e: Exception) { "HTTP ${resp.code}" }

                withContext(Dispatchers.Main) {
                    reportLoginError(this@loginRequest, error)
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            reportConnectionFailure(this@loginRequest, e)
        }
    } finally {
        withContext(Dispatchers.Main) {
            finishLoggingIn(this@loginRequest)
        }
    }
}
