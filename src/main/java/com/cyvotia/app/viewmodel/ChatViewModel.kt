/*
 * Holds all state for a chat client screen and talks to one server through Retrofit REST calls and
 * a single OkHttp WebSocket. Server URL, password, user and current session are read from
 * SharedPreferences at construction and written back when they change. Each piece of UI state is a
 * MutableStateFlow exposed read-only, and most actions launch a viewModelScope coroutine that
 * calls ApiService, writes the result into a flow and puts any failure text into the shared error
 * flow. The current session picks the history, WebSocket path, files, instructions and startup
 * message, so switching it reloads history and reconnects. Changing the URL or password rebuilds
 * the Retrofit client and reopens the socket.
 */
package com.cyvotia.app.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvotia.app.data.ApiService
import com.cyvotia.app.data.ChatMessage
import com.cyvotia.app.data.FileInfo
import com.cyvotia.app.data.InstructionsUpdateRequest
import com.cyvotia.app.data.SearchResult
import com.cyvotia.app.data.SendRequest
import com.cyvotia.app.data.SessionInfo
import com.cyvotia.app.data.StartupMessageUpdateRequest
import com.cyvotia.app.util.SslHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private preferences file holding the server_url, server_password, logged_in_user and
     * current_session keys that the flows below start from and write back to.
     */
    internal val prefs: SharedPreferences = application.getSharedPreferences("copilot_prefs", Context.MODE_PRIVATE)
    internal val gson: Gson = Gson()

    /**
     * The default applies both when the key is absent and when getString returns null, so the flow
     * never holds null.
     */
    internal val _serverUrl = MutableStateFlow(prefs.getString("server_url", "https://copilot.example") ?: "https://copilot.example")
    val serverUrl: StateFlow<String> = _serverUrl

    /**
     * Sent as a Bearer header on REST calls and as a URL-encoded token query parameter on the
     * WebSocket; blank means no credential is sent at all.
     */
    internal val _password = MutableStateFlow(prefs.getString("server_password", "") ?: "")
    val password: StateFlow<String> = _password

    /** Currently logged-in username (empty if not logged in) */
    internal val _loggedInUser = MutableStateFlow(prefs.getString("logged_in_user", "") ?: "")
    val loggedInUser: StateFlow<String> = _loggedInUser

    /** Login error message (null = no error) */
    internal val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError

    /** Whether login is in progress */
    internal val _isLoggingIn = MutableStateFlow(false)
    val isLoggingIn: StateFlow<Boolean> = _isLoggingIn

    private val _sessions = MutableStateFlow<List<SessionInfo>>(emptyList())
    val sessions: StateFlow<List<SessionInfo>> = _sessions

    /**
     * Persisted on every switch; most loaders read it when their coroutine runs, while history
     * loading captures it first so a late reply can be recognised as stale.
     */
    private val _currentSession = MutableStateFlow(prefs.getString("current_session", "sample_secondary") ?: "sample_secondary")
    val currentSession: StateFlow<String> = _currentSession

    /**
     * Kept oldest first: older pages are prepended and live, sent and command messages are
     * appended. Every write happens on the main thread (viewModelScope runs on Main by default,
     * and the socket listener hops to Main), so read-modify-write updates do not interleave.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending

    /** Whether there are older messages to load (pagination) */
    private val _hasMoreMessages = MutableStateFlow(false)
    val hasMoreMessages: StateFlow<Boolean> = _hasMoreMessages

    /** Whether currently loading older messages */
    private val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder

    /** Watch output */
    private val _watchOutput = MutableStateFlow<String?>(null)
    val watchOutput: StateFlow<String?> = _watchOutput

    /** Files panel state */
    private val _showFiles = MutableStateFlow(false)
    val showFiles: StateFlow<Boolean> = _showFiles

    private val _files = MutableStateFlow<List<FileInfo>>(emptyList())
    val files: StateFlow<List<FileInfo>> = _files

    private val _filesPath = MutableStateFlow("")
    val filesPath: StateFlow<String> = _filesPath

    private val _filesLoading = MutableStateFlow(false)
    val filesLoading: StateFlow<Boolean> = _filesLoading

    /** Path navigation stack for going back */
    private val pathStack = mutableListOf<String>()

    /** Instructions panel state */
    private val _showInstructions = MutableStateFlow(false)
    val showInstructions: StateFlow<Boolean> = _showInstructions

    private val _instructionsContent = MutableStateFlow("")
    val instructionsContent: StateFlow<String> = _instructionsContent

    private val _instructionsLoading = MutableStateFlow(false)
    val instructionsLoading: StateFlow<Boolean> = _instructionsLoading

    private val _instructionsSaving = MutableStateFlow(false)
    val instructionsSaving: StateFlow<Boolean> = _instructionsSaving

    /**
     * A var because updateServerUrl and updatePassword replace it; calls already in flight keep
     * using the instance they started with.
     */
    internal var api: ApiService = buildApi(_serverUrl.value)
    /**
     * A read timeout of zero disables OkHttp's read timeout, so a socket with no traffic for a
     * long time is not closed by the client; REST calls use the separate client built in buildApi.
     */
    private val wsClient = SslHelper.createTrustedOkHttpClient(application)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private var webSocket: WebSocket? = null

    /** Startup message panel state */
    private val _showStartupMessage = MutableStateFlow(false)
    val showStartupMessage: StateFlow<Boolean> = _showStartupMessage

    private val _startupMessageContent = MutableStateFlow("")
    val startupMessageContent: StateFlow<String> = _startupMessageContent

    private val _startupMessageLoading = MutableStateFlow(false)
    val startupMessageLoading: StateFlow<Boolean> = _startupMessageLoading

    private val _startupMessageSaving = MutableStateFlow(false)
    val startupMessageSaving: StateFlow<Boolean> = _startupMessageSaving

    /** Search panel state */
    private val _showSearch = MutableStateFlow(false)
    val showSearch: StateFlow<Boolean> = _showSearch

    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    val searchResults: StateFlow<List<SearchResult>> = _searchResults

    private val _searchLoading = MutableStateFlow(false)
    val searchLoading: StateFlow<Boolean> = _searchLoading

    /**
     * Builds a fresh OkHttp client and Retrofit service for the given base URL; the auth header is
     * decided per request, not when the client is built.
     */
    internal fun buildApi(baseUrl: String): ApiService {
        val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val client = SslHelper.createTrustedOkHttpClient(getApplication())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val currentPwd = _password.value
                // Reads the password flow on each request, so a later password change applies to
                // this client too; with a blank password the request goes out unchanged.
                val request = if (currentPwd.isNotBlank()) {
                    chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer $currentPwd")
                        .build()
                } else {
                    chain.request()
                }
                chain.proceed(request)
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Kotlin runs initializers in textual order, so this block must stay below api, wsClient and
     * every flow these calls touch; moved higher, it would meet uninitialized fields. The two
     * loads only launch coroutines, so all four calls return at once.
     */
    init {
        loadSessions()
        loadHistory()
        connectWebSocket()
        registerFcmToken()
    }

    /**
     * Replaces any current socket with one for the current session, built from whatever URL and
     * password the flows hold at the moment of the call.
     */
    internal fun connectWebSocket() {
        // Cancelling first ensures only one socket feeds messages; the old socket's later failure
        // callback finds itself no longer current and does not reconnect.
        webSocket?.cancel()
        val baseUrl = _serverUrl.value
        val pwd = _password.value
        val wsBase = baseUrl
            .replace("http://", "ws://")
            .replace("https://", "wss://")
            .trimEnd('/')
        
        // Token is passed as query parameter
        var wsUrl = "$wsBase/ws/${_currentSession.value}"
        if (pwd.isNotBlank()) {
            val encodedPwd = java.net.URLEncoder.encode(pwd, "UTF-8")
            wsUrl += "?token=$encodedPwd"
        }

        val request = Request.Builder().url(wsUrl).build()

        webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                android.util.Log.d("WS", "WebSocket connected")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // OkHttp calls this on its own thread; only frames whose type is "message" and
                    // that carry a message are used, anything else or unparsable JSON is logged
                    // and dropped.
                    val wsMsg = gson.fromJson(text, WsMessage::class.java)
                    val msg = wsMsg.message
                    if (wsMsg.type == "message" && msg != null) {
                        // The list is changed on Main so it cannot race with the other writers of
                        // the messages flow.
                        viewModelScope.launch(Dispatchers.Main) {
                            // Skip messages that are already shown
                            if (_messages.value.none { it.id == msg.id }) {
                                _messages.value = _messages.value + msg
                            }
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("WS", "Failed to parse WS message", e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                android.util.Log.e("WS", "WebSocket failed: ${t.message}")
                // Reconnect after delay on main thread
                viewModelScope.launch {
                    // Retries every 5 seconds for as long as the socket keeps failing. A socket
                    // that was cancelled or replaced since is no longer current and stays down.
                    // Once onCleared runs, viewModelScope is cancelled and these retries no
                    // longer start.
                    delay(5000)
                    if (webSocket === this@ChatViewModel.webSocket) connectWebSocket()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                android.util.Log.d("WS", "WebSocket closed: $reason")
                // Reconnect after delay on main thread
                viewModelScope.launch {
                    delay(5000)
                    // The parameter shadows the field, so this compares the closed socket with the
                    // current one; after logout the field is null and after a reconnect it is a
                    // newer socket, so in both cases no reconnect happens.
                    if (webSocket === this@ChatViewModel.webSocket) connectWebSocket()
                }
            }
        })
    }

    /**
     * Asks Firebase for this device's messaging token; on failure the token is only logged and
     * nothing is retried until the next call, which happens at startup and after each URL or
     * password change.
     */
    internal fun registerFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                android.util.Log.w("FCM", "Failed to get FCM token", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            android.util.Log.d("FCM", "FCM token received")
            sendTokenToServer(token)
        }
    }

    /**
     * Posts the token with a one-off OkHttp client rather than the Retrofit service, adding the
     * same Bearer header by hand; the blocking execute is why it runs on Dispatchers.IO.
     */
    private fun sendTokenToServer(token: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val baseUrl = _serverUrl.value
                val url = "$baseUrl/api/fcm-token"
                val json = """{"token": "$token"}"""
                val body = json.toRequestBody("application/json".toMediaType())
                val requestBuilder = Request.Builder()
                    .url(url)
                    .post(body)
                val pwd = _password.value
                if (pwd.isNotBlank()) {
                    requestBuilder.addHeader("Authorization", "Bearer $pwd")
                }
                val request = requestBuilder.build()
                // use closes the response body even though only the status code is read; any
                // network or URL error lands in the catch and is only logged.
                val response = SslHelper.createTrustedOkHttpClient(getApplication()).build().newCall(request).execute()
                response.use {
                    android.util.Log.d("FCM", "Token sent to server: ${it.code}")
                }
            } catch (e: Exception) {
                android.util.Log.e("FCM", "Failed to send token", e)
            }
        }
    }

    /**
     * The flow is set before connectWebSocket runs because that method reads the URL from the
     * flow, not from the parameter. Sessions are reloaded but history is not, so the messages
     * shown stay those of the previous server until the next history load.
     */
    fun updateServerUrl(url: String) {
        _serverUrl.value = url
        prefs.edit().putString("server_url", url).apply()
        api = buildApi(url)
        loadSessions()
        connectWebSocket()
        registerFcmToken()
    }

    /**
     * Rebuilding api is not strictly needed for the header, which the interceptor reads live, but
     * the socket must be reopened because its token is fixed in the URL.
     */
    fun updatePassword(pwd: String) {
        _password.value = pwd
        prefs.edit().putString("server_password", pwd).apply()
        api = buildApi(_serverUrl.value)
        connectWebSocket()
        registerFcmToken()
    }

    /**
     * Clears any previous error and marks login as running before the coroutine starts, so the UI
     * shows progress at once.
     */
    fun login(url: String, username: String, password: String) {
        _isLoggingIn.value = true
        _loginError.value = null

        // Runs on IO: loginRequest blocks on the call and reports the outcome on Main.
        viewModelScope.launch(Dispatchers.IO) {
            loginRequest(url, username, password)
        }
    }

    /**
     * Clears credentials in memory and in preferences; the server URL and current session are
     * kept, and api is not rebuilt because its interceptor already reads the now-blank password.
     */
    fun logout() {
        _password.value = ""
        _loggedInUser.value = ""
        _loginError.value = null
        prefs.edit()
            .remove("server_password")
            .remove("logged_in_user")
            .apply()

        // Setting the field to null after cancelling makes the pending reconnect checks in the
        // listener fail, so the socket stays closed until something calls connectWebSocket again.
        webSocket?.cancel()
        webSocket = null
        _sessions.value = emptyList()
        _messages.value = emptyList()
    }

    /**
     * Clearing messages and hasMoreMessages before loadHistory keeps the old session's messages
     * from showing and stops loadOlderMessages from paging until the new first page arrives.
     */
    fun selectSession(session: String) {
        _currentSession.value = session
        prefs.edit().putString("current_session", session).apply()
        _messages.value = emptyList()
        _hasMoreMessages.value = false
        loadHistory()
        connectWebSocket()
    }

    /**
     * Failures leave the previous session list in place and only set the error text.
     */
    fun loadSessions() {
        viewModelScope.launch {
            try {
                val response = api.getSessions()
                _sessions.value = response.sessions
            } catch (e: Exception) {
                _error.value = "Failed to load sessions: ${e.message}"
            }
        }
    }

    /** Load initial history (latest 30 messages) */
    fun loadHistory() {
        // Captured before launching so the check below can tell whether the session changed while
        // the request was in flight.
        val session = _currentSession.value
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = api.getHistory(session, limit = 30)
                // A page that arrives after a session switch belongs to the session left behind.
                if (session != _currentSession.value) return@launch
                _messages.value = response.messages
                _hasMoreMessages.value = response.has_more
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Failed to load history: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** Load older messages (30 at a time) */
    fun loadOlderMessages() {
        // Guards against overlapping page requests and against asking when the server said there
        // is nothing older.
        if (_isLoadingOlder.value || !_hasMoreMessages.value) return
        // With an empty list there is no timestamp to page from, so nothing is requested.
        val oldest = _messages.value.firstOrNull() ?: return
        val session = _currentSession.value
        viewModelScope.launch {
            _isLoadingOlder.value = true
            try {
                // Pages by the timestamp of the first, oldest message shown; the server decides
                // whether that bound is inclusive, and duplicates are not filtered here.
                val response = api.getHistory(
                    sessionId = session,
                    limit = 30,
                    before = oldest.timestamp
                )
                // A page that arrives after a session switch belongs to the session left behind.
                if (session != _currentSession.value) return@launch
                // An empty page leaves the list untouched, but has_more is still taken from the
                // response so paging can stop.
                if (response.messages.isNotEmpty()) {
                    // Prepend older messages to existing list
                    _messages.value = response.messages + _messages.value
                }
                _hasMoreMessages.value = response.has_more
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Failed to load older messages: ${e.message}"
            } finally {
                _isLoadingOlder.value = false
            }
        }
    }

    /**
     * Blank input is ignored; otherwise a non-command is shown at once as an undelivered user
     * message, then sent.
     */
    fun sendMessage(text: String) {
        if (text.isBlank()) return

        // Check locally if it's a command
        val trimmedText = text.trim().uppercase()
        // Matching uses the trimmed, upper-cased text: " /w foo" becomes "/W FOO" and counts as a
        // command, while "wake up" becomes "WAKE UP" and does not, since it neither equals "WAKE"
        // nor starts with "W ".
        val isCommand = trimmedText == "/EXIT" || trimmedText == "EXIT" ||
                trimmedText == "/NEW" || trimmedText == "NEW" ||
                trimmedText == "/WAKE" || trimmedText == "WAKE" ||
                trimmedText == "/W" || trimmedText.startsWith("/W ") ||
                trimmedText == "W" || trimmedText.startsWith("W ")

        // Add optimistic user message immediately
        if (!isCommand) {
            val optimisticMsg = ChatMessage(
                id = UUID.randomUUID().toString(),
                sessionId = _currentSession.value,
                role = "user",
                content = text,
                timestamp = System.currentTimeMillis()
            )
            _messages.value = _messages.value + optimisticMsg
        }

        // The request uses the session current when the coroutine runs, which is normally the one
        // captured for the optimistic message because launch on Main runs immediately.
        viewModelScope.launch {
            _isSending.value = true
            try {
                val request = SendRequest(
                    session = _currentSession.value,
                    message = text
                )
                val response = api.sendMessage(request)
                val responseMsg = response.message
                if (response.success) {
                    // A command reply is appended only when the server returns a message; a
                    // successful non-command that was not delivered stays shown as undelivered.
                    if (response.command && responseMsg != null) {
                        // Add server response
                        _messages.value = _messages.value + responseMsg
                    } else if (response.delivered && !isCommand) {
                        // Mark the optimistic message as delivered
                        _messages.value = _messages.value.map {
                            // Matches by role and text rather than id, so every undelivered user
                            // message with exactly this text is marked at once, not only the one
                            // just added.
                            if (it.role == "user" && it.content == text && !it.delivered) {
                                it.copy(delivered = true)
                            } else it
                        }
                    }
                }
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Failed to send: ${e.message}"
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * Reads the whole image into memory, uploads it as a multipart "image" part with the session
     * and an empty caption, and shows only the message the server returns.
     */
    fun sendImage(uri: Uri) {
        viewModelScope.launch {
            _isSending.value = true
            try {
                val context = getApplication<Application>()
                val inputStream = context.contentResolver.openInputStream(uri)
                // A null stream returns early with no error set; finally still resets the sending
                // flag.
                val bytes = inputStream?.readBytes() ?: return@launch
                inputStream.close()

                // The content resolver's type is used for the body, with image/jpeg when it
                // reports none, while the part's file name is always "image.jpg".
                val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                val requestBody = bytes.toRequestBody(mimeType.toMediaType())
                val part = MultipartBody.Part.createFormData("image", "image.jpg", requestBody)
                val sessionPart = _currentSession.value.toRequestBody("text/plain".toMediaType())
                val captionPart = "".toRequestBody("text/plain".toMediaType())

                val response = api.sendImage(sessionPart, captionPart, part)
                val imgMsg = response.message
                if (response.success && imgMsg != null) {
                    _messages.value = _messages.value + imgMsg
                }
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Failed to send image: ${e.message}"
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * Errors are written into the watch output itself rather than the shared error flow, so the
     * watch view shows them in place.
     */
    fun loadWatch() {
        viewModelScope.launch {
            try {
                val response = api.getWatch(30)
                _watchOutput.value = response.output
            } catch (e: Exception) {
                _watchOutput.value = "Failed to load: ${e.message}"
            }
        }
    }

    fun clearWatch() {
        _watchOutput.value = null
    }

    // ── Files panel ──────────────────────────────────────────

    fun openFiles() {
        // Opening always starts at the root path with an empty history stack, whatever was browsed
        // before.
        _showFiles.value = true
        pathStack.clear()
        _filesPath.value = ""
        loadFiles("")
    }

    fun closeFiles() {
        _showFiles.value = false
    }

    /**
     * Pushes the current path on the stack before moving, so navigateBack can return to it.
     * Example: after opening, "a" then "a/b", the stack holds "" and "a", and one back step
     * returns to "a".
     */
    fun navigateToPath(path: String) {
        pathStack.add(_filesPath.value)
        _filesPath.value = path
        loadFiles(path)
    }

    /**
     * With an empty stack, back reloads the root rather than closing the panel.
     */
    fun navigateBack() {
        if (pathStack.isNotEmpty()) {
            val prevPath = pathStack.removeAt(pathStack.size - 1)
            _filesPath.value = prevPath
            loadFiles(prevPath)
        } else {
            _filesPath.value = ""
            loadFiles("")
        }
    }

    /**
     * Responses are not checked against the requested path, so when two loads overlap, whichever
     * finishes last fills the list.
     */
    private fun loadFiles(path: String) {
        viewModelScope.launch {
            _filesLoading.value = true
            try {
                val response = api.listFiles(_currentSession.value, path)
                _files.value = response.files
            } catch (e: Exception) {
                _error.value = "Failed to load files: ${e.message}"
                // The list is emptied on failure so an old folder's entries are not shown under
                // the new path.
                _files.value = emptyList()
            } finally {
                _filesLoading.value = false
            }
        }
    }

    // ── Instructions panel ─────────────────────────────────

    fun openInstructions() {
        // Content is reloaded from the server on every open, replacing any unsaved edits held in
        // the content flow.
        _showInstructions.value = true
        loadInstructions()
    }

    fun closeInstructions() {
        _showInstructions.value = false
    }

    fun updateInstructionsText(text: String) {
        _instructionsContent.value = text
    }

    /**
     * Loads instructions for the current session; on failure the previous content stays in the
     * editor.
     */
    private fun loadInstructions() {
        viewModelScope.launch {
            _instructionsLoading.value = true
            try {
                val response = api.getInstructions(_currentSession.value)
                _instructionsContent.value = response.content
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Failed to load instructions: ${e.message}"
            } finally {
                _instructionsLoading.value = false
            }
        }
    }

    /**
     * Saves whatever the edit flow holds for the current session; a reply with success false
     * neither clears nor sets the error, so the earlier error text, if any, remains.
     */
    fun saveInstructions() {
        viewModelScope.launch {
            _instructionsSaving.value = true
            try {
                val request = InstructionsUpdateRequest(
                    content = _instructionsContent.value
                )
                val response = api.updateInstructions(_currentSession.value, request)
                if (response.success) {
                    _error.value = null
                }
            } catch (e: Exception) {
                _error.value = "Failed to save instructions: ${e.message}"
            } finally {
                _instructionsSaving.value = false
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Unlike sendMessage this adds no optimistic message and leaves the sending flag alone; only a
     * command reply with a message is shown.
     */
    fun sendCommand(command: String) {
        viewModelScope.launch {
            try {
                val request = SendRequest(
                    session = _currentSession.value,
                    message = command
                )
                val response = api.sendMessage(request)
                val responseMsg = response.message
                if (response.success && response.command && responseMsg != null) {
                    _messages.value = _messages.value + responseMsg
                }
            } catch (e: Exception) {
                _error.value = "Command failed: ${e.message}"
            }
        }
    }

    // ── Startup message panel ─────────────────────────────

    fun openStartupMessage() {
        // As with instructions, every open reloads the content and replaces unsaved edits.
        _showStartupMessage.value = true
        loadStartupMessage()
    }

    fun closeStartupMessage() {
        _showStartupMessage.value = false
    }

    fun updateStartupMessageText(text: String) {
        _startupMessageContent.value = text
    }

    /**
     * Loads the startup message for the current session; on failure the previous content stays.
     */
    private fun loadStartupMessage() {
        viewModelScope.launch {
            _startupMessageLoading.value = true
            try {
                val response = api.getStartupMessage(_currentSession.value)
                _startupMessageContent.value = response.content
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Failed to load startup message: ${e.message}"
            } finally {
                _startupMessageLoading.value = false
            }
        }
    }

    /**
     * Same success handling as saveInstructions: error cleared only on a successful reply, set
     * only on an exception.
     */
    fun saveStartupMessage() {
        viewModelScope.launch {
            _startupMessageSaving.value = true
            try {
                val request = StartupMessageUpdateRequest(
                    content = _startupMessageContent.value
                )
                val response = api.updateStartupMessage(_currentSession.value, request)
                if (response.success) {
                    _error.value = null
                }
            } catch (e: Exception) {
                _error.value = "Failed to save startup message: ${e.message}"
            } finally {
                _startupMessageSaving.value = false
            }
        }
    }

    // ── Search panel ──────────────────────────────────────

    fun openSearch() {
        // Old results are cleared on open so a new search does not start with the previous list
        // visible.
        _showSearch.value = true
        _searchResults.value = emptyList()
    }

    fun closeSearch() {
        _showSearch.value = false
    }

    fun performSearch(query: String, sessionFilter: String? = null) {
        // Queries shorter than two characters are ignored without touching results or error: "a"
        // does nothing, "ab" searches.
        if (query.length < 2) return
        viewModelScope.launch {
            _searchLoading.value = true
            try {
                // A null filter is passed through unchanged; results are capped at 50 per request.
                val response = api.searchMessages(query, limit = 50, session = sessionFilter)
                _searchResults.value = response.results
                _error.value = null
            } catch (e: Exception) {
                _error.value = "Search failed: ${e.message}"
                _searchResults.value = emptyList()
            } finally {
                _searchLoading.value = false
            }
        }
    }

    /**
     * Only switches session; selectSession then reloads history and reconnects, and there is no
     * scrolling to the matched message here.
     */
    fun navigateToSearchResult(result: SearchResult) {
        closeSearch()
        // Switch to the session where result was found
        if (result.session != _currentSession.value) {
            selectSession(result.session)
        }
    }

    /**
     * Cancelling the socket here stops incoming frames once the ViewModel is no longer in use.
     */
    override fun onCleared() {
        super.onCleared()
        webSocket?.cancel()
    }
}
