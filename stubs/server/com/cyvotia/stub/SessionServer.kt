// Stand-in for the session server that the app talks to, which can't be had here: a small working replacement on
// okhttp's MockWebServer, on 127.0.0.1, written from the app's own calls and wire types. It keeps accounts, tokens,
// sessions, their messages, a terminal log, a real folder of files and the push tokens it is given, in memory.
package com.cyvotia.stub

import com.cyvotia.app.data.ChatMessage
import com.cyvotia.app.data.FileInfo
import com.cyvotia.app.data.SearchResult
import com.cyvotia.app.data.SessionInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * [accounts] maps usernames to passwords, [sessions] session names to whether each is online, and [root] is the
 * folder that api/files lists and where each session keeps its instructions and startup message.
 */
class SessionServer(
    private val accounts: Map<String, String>,
    sessions: Map<String, Boolean>,
    val root: File
) : Dispatcher() {

    private class Session(var online: Boolean) {
        val messages = mutableListOf<ChatMessage>()
        val sockets = mutableListOf<WebSocket>()
        var opened = 0
    }

    private val gson = Gson()
    private val server = MockWebServer()
    private val sessions = sessions.mapValuesTo(LinkedHashMap()) { Session(it.value) }
    private val tokens = mutableMapOf<String, String>()
    private val log = mutableListOf<String>()
    private var lastId = 0
    private var lastTime = 0L

    /** The push tokens that api/fcm-token was given, oldest first. */
    val pushTokens = mutableListOf<String>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): SessionServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() {
        synchronized(this) { sessions.values.forEach { s -> s.sockets.forEach { it.close(1001, null) } } }
        server.shutdown()
    }

    /** How many sockets are open on [session]. */
    @Synchronized
    fun sockets(session: String): Int = sessions.getValue(session).sockets.size

    /** How many sockets were ever opened on [session]. */
    @Synchronized
    fun opened(session: String): Int = sessions.getValue(session).opened

    /** Stores an assistant message in [session] and pushes it to the session's sockets. */
    @Synchronized
    fun say(session: String, content: String): ChatMessage =
        store(session, "assistant", content, delivered = true).also { push(session, it) }

    /** Sends [message] to every socket open on [session]. */
    @Synchronized
    fun push(session: String, message: ChatMessage) {
        val text = gson.toJson(mapOf("type" to "message", "message" to message))
        sessions.getValue(session).sockets.forEach { it.send(text) }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (request.method == "POST" && path == "/api/login") return login(request)
        val token = if (path.startsWith("/ws/")) url.queryParameter("token")
        else request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return error(401, "Unauthorized")
        val session = url.queryParameter("session")
        if (session != null && session !in sessions && path != "/api/search") return error(404, "No session $session")
        return when ("${request.method} $path") {
            "GET /api/sessions" -> ok("sessions" to sessions.map { (name, s) ->
                SessionInfo(name, s.online, s.messages.any { it.role == "user" && !it.delivered })
            })
            "GET /api/history" -> history(session!!, url.queryParameter("limit")!!.toInt(),
                url.queryParameter("before")?.toLong())
            "POST /api/send" -> send(body(request))
            "POST /api/send-image" -> sendImage(request)
            "GET /api/watch" -> ok("output" to log.takeLast(url.queryParameter("lines")!!.toInt()).joinToString("\n"))
            "GET /api/files" -> files(url.queryParameter("path").orEmpty())
            "GET /api/instructions" -> readText(session!!, "instructions.md")
            "PUT /api/instructions" -> writeText(session!!, "instructions.md", body(request))
            "GET /api/startup-message" -> readText(session!!, "startup-message.md")
            "PUT /api/startup-message" -> writeText(session!!, "startup-message.md", body(request))
            "GET /api/search" -> search(url.queryParameter("q")!!, url.queryParameter("limit")!!.toInt(), session)
            "POST /api/fcm-token" -> {
                pushTokens += body(request)["token"].asString
                ok("success" to true)
            }
            else -> if (request.method == "GET" && path.removePrefix("/ws/") in sessions) {
                socket(path.removePrefix("/ws/"))
            } else error(404, "Not found: $path")
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val body = body(request)
        val username = body["username"]?.asString
        if (username == null || accounts[username] != body["password"]?.asString) {
            return error(401, "Invalid username or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = username
        log += "login: $username"
        return ok("ok" to true, "token" to token)
    }

    private fun history(session: String, limit: Int, before: Long?): MockResponse {
        val older = sessions.getValue(session).messages.filter { before == null || it.timestamp < before }
        return ok("messages" to older.takeLast(limit), "has_more" to (older.size > limit))
    }

    private fun send(body: JsonObject): MockResponse {
        val name = body["session"].asString
        val session = sessions[name] ?: return error(404, "No session $name")
        val text = body["message"].asString
        val words = text.trim().lowercase().split(Regex("\\s+"))
        val reply = when (words[0].removePrefix("/").takeIf { words.size == 1 || it == "w" }) {
            "exit" -> {
                session.online = false
                "Session $name stopped"
            }
            "new" -> {
                session.messages.clear()
                "Started a new conversation in $name"
            }
            "wake" -> {
                session.online = true
                val pending = session.messages.filter { it.role == "user" && !it.delivered }
                pending.forEach { deliver(name, it) }
                "Session $name is awake; delivered ${pending.size} pending message(s)"
            }
            "w" -> log.takeLast(words.getOrNull(1)?.toIntOrNull() ?: 20).joinToString("\n")
            else -> null
        }
        log += "$name: $text"
        if (reply != null) {
            val message = ChatMessage(nextId(), name, "system", reply, nextTime(), delivered = true)
            return ok("success" to true, "command" to true, "message" to message)
        }
        val message = store(name, "user", text, delivered = false)
        if (session.online) deliver(name, message)
        return ok("success" to true, "delivered" to session.online)
    }

    /** Marks a user message delivered, and the session answers it. */
    private fun deliver(session: String, message: ChatMessage) {
        val messages = sessions.getValue(session).messages
        messages[messages.indexOf(message)] = message.copy(delivered = true)
        say(session, "Received: ${message.content}")
    }

    private fun sendImage(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val fields = mutableMapOf<String, String>()
        var name = ""
        var bytes = ByteArray(0)
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val field = disposition.substringAfter("name=\"").substringBefore('"')
                if (field == "image") {
                    name = disposition.substringAfter("filename=\"").substringBefore('"')
                    bytes = part.body.readByteArray()
                } else fields[field] = part.body.readUtf8()
            }
        }
        val session = fields["session"].orEmpty()
        if (session !in sessions) return error(404, "No session $session")
        val file = File(root, "$session/uploads/${lastId + 1}-$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        log += "$session: image ${file.name} (${bytes.size} bytes)"
        val caption = fields["caption"].orEmpty().let { if (it.isEmpty()) "" else " $it" }
        val message = store(session, "user", "[image] ${file.name} (${bytes.size} bytes)$caption", true)
        return ok("success" to true, "message" to message)
    }

    private fun files(path: String): MockResponse {
        val dir = File(root, path).canonicalFile
        val base = root.canonicalFile
        if (!dir.startsWith(base) || !dir.isDirectory) return error(404, "No folder $path")
        val files = dir.listFiles()!!.sortedWith(compareBy({ !it.isDirectory }, { it.name })).map {
            FileInfo(
                name = it.name,
                path = it.relativeTo(base).invariantSeparatorsPath,
                type = if (it.isDirectory) "dir" else "file",
                size = if (it.isDirectory) 0 else it.length(),
                modified = it.lastModified(),
                mime = if (it.isDirectory) "" else URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream"
            )
        }
        return ok("files" to files, "path" to path)
    }

    private fun readText(session: String, name: String): MockResponse {
        val file = File(root, "$session/$name")
        return ok("session" to session, "content" to (if (file.isFile) file.readText() else ""), "path" to "$session/$name")
    }

    private fun writeText(session: String, name: String, body: JsonObject): MockResponse {
        val file = File(root, "$session/$name")
        file.parentFile!!.mkdirs()
        file.writeText(body["content"].asString)
        log += "$session: wrote $name"
        return ok("success" to true, "session" to session, "size" to file.length())
    }

    private fun search(query: String, limit: Int, session: String?): MockResponse {
        val results = sessions.filterKeys { session == null || it == session }.values
            .flatMap { it.messages }
            .filter { it.content.contains(query, ignoreCase = true) }
            .sortedByDescending { it.timestamp }
            .take(limit)
            .map {
                val at = it.content.indexOf(query, ignoreCase = true)
                val snippet = it.content.substring(maxOf(0, at - 30), minOf(it.content.length, at + query.length + 30))
                SearchResult(it.id, it.sessionId, it.role, snippet, it.timestamp)
            }
        return ok("results" to results, "query" to query)
    }

    private fun socket(session: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@SessionServer) { sessions.getValue(session).apply { sockets += webSocket; opened++ } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(session, webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(session, webSocket)
    })

    private fun forget(session: String, webSocket: WebSocket) {
        synchronized(this) { sessions.getValue(session).sockets -= webSocket }
    }

    private fun store(session: String, role: String, content: String, delivered: Boolean): ChatMessage =
        ChatMessage(nextId(), session, role, content, nextTime(), delivered)
            .also { sessions.getValue(session).messages += it }

    private fun nextId() = "m${++lastId}"

    /** Message times are strictly increasing, so that paging by time finds each message once. */
    private fun nextTime(): Long {
        lastTime = maxOf(System.currentTimeMillis(), lastTime + 1)
        return lastTime
    }

    private fun body(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.readUtf8(), JsonObject::class.java)

    private fun ok(vararg fields: Pair<String, Any>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf(*fields)))

    private fun error(code: Int, message: String) = ok("error" to message).setResponseCode(code)
}
