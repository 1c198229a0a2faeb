/*
 * Exercises ChatViewModel end to end against a SessionServer on a real port, with one server per
 * test serving a temporary folder. View models come from a private ViewModelStore, so a test gets
 * the same instance until the store is cleared. Work posted to the main looper runs only when
 * Robolectric idles it, so waitFor idles the looper while it polls each condition.
 */
package com.cyvotia.app.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.cyvotia.app.data.SearchResult
import com.cyvotia.stub.SessionServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("copilot_prefs", Context.MODE_PRIVATE)
    /**
     * Clearing this store ends the current view model, so the next newViewModel call builds a
     * fresh one that reads the preferences again.
     */
    private val store = ViewModelStore()
    private lateinit var server: SessionServer

    @Before
    fun startServer() {
        val root = Files.createTempDirectory("files").toFile()
        // One file in a subfolder makes the root listing hold exactly one folder, docs.
        File(root, "docs/notes.txt").apply { parentFile!!.mkdirs() }.writeText("notes")
        server = SessionServer(mapOf("ada" to "secret"), mapOf("alpha" to true, "beta" to false), root).start()
        prefs.edit().putString("server_url", server.url).putString("current_session", "alpha").commit()
    }

    @After
    fun stop() {
        store.clear()
        server.stop()
    }

    private fun newViewModel(): ChatViewModel =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ChatViewModel::class.java]

    private fun loggedIn(): ChatViewModel = newViewModel().apply {
        login(server.url, "ada", "secret")
        // Two sessions plus one open socket on the current session mean that the login, the
        // session load and the live connection have all finished.
        waitFor("sessions") { sessions.value.size == 2 && server.sockets(currentSession.value) == 1 }
    }

    /**
     * Polls every 5 ms, running queued main-looper work between checks, and throws
     * IllegalStateException naming what it waited for after 10 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    private fun ChatViewModel.contents() = messages.value.map { it.content }

    @Test
    fun loginKeepsTokenAndLoadsSessionsOrShowsWhyNot() {
        val vm = newViewModel()
        vm.login(server.url, "ada", "wrong")
        waitFor("refusal") { !vm.isLoggingIn.value }
        assertEquals("Invalid username or password", vm.loginError.value)
        assertEquals("", vm.loggedInUser.value)

        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the next login cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        vm.login("http://127.0.0.1:$closed", "ada", "secret")
        waitFor("failure") { !vm.isLoggingIn.value }
        assertTrue(vm.loginError.value!!.startsWith("Connection failed: "))

        vm.login(server.url, "ada", "secret")
        waitFor("login") { vm.sessions.value.isNotEmpty() }
        assertEquals(null, vm.loginError.value)
        assertEquals("ada", vm.loggedInUser.value)
        assertEquals(listOf("alpha", "beta"), vm.sessions.value.map { it.name })
        assertEquals(listOf(true, false), vm.sessions.value.map { it.online })
        // A successful login also registers a push token with the server.
        waitFor("push token") { server.pushTokens.isNotEmpty() }
    }

    @Test
    fun logoutForgetsUserSessionsAndMessages() {
        val vm = loggedIn()
        server.say("alpha", "hello")
        vm.loadHistory()
        waitFor("history") { vm.messages.value.isNotEmpty() }
        vm.logout()
        assertEquals("", vm.loggedInUser.value)
        assertEquals("", vm.password.value)
        assertTrue(vm.sessions.value.isEmpty() && vm.messages.value.isEmpty())
        // Logout must also remove the stored password from the preferences.
        assertFalse(prefs.contains("server_password"))
    }

    @Test
    fun selectSessionLoadsItsHistoryAndIsKeptForNextStart() {
        val vm = loggedIn()
        server.say("beta", "in beta")
        vm.selectSession("beta")
        waitFor("beta history") { vm.contents() == listOf("in beta") }
        waitFor("socket on beta") { server.sockets("beta") == 1 }
        // The socket left behind on alpha reports its cancel; that must not replace the live one.
        repeat(3) { ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); Thread.sleep(100) }
        assertEquals(1, server.opened("beta"))
        store.clear()
        // A fresh view model starts on the session that was chosen last.
        assertEquals("beta", newViewModel().currentSession.value)
    }

    @Test
    fun olderPagesLoadWhileServerHasMore() {
        repeat(35) { server.say("alpha", "n$it") }
        val vm = loggedIn()
        vm.loadHistory()
        // With 35 messages and a first page of 30, the oldest five are left out, so the first
        // message shown is n5.
        waitFor("first page") { vm.messages.value.size == 30 }
        assertEquals("n5", vm.contents().first())
        assertTrue(vm.hasMoreMessages.value)
        vm.loadOlderMessages()
        waitFor("older page") { vm.messages.value.size == 35 }
        // The older page is prepended, giving n0 to n4 followed by n5 to n34, in order.
        assertEquals((0 until 35).map { "n$it" }, vm.contents())
        assertFalse(vm.hasMoreMessages.value)
    }

    @Test
    fun sendMessageIsShownAtOnceAndMarkedDelivered() {
        val vm = loggedIn()
        vm.sendMessage("   ")
        vm.sendMessage("hi there")
        // This is checked without waiting: the blank send added nothing, and the real message is
        // listed before any reply arrives.
        assertEquals(listOf("hi there"), vm.contents())
        waitFor("delivered") { vm.messages.value.first().delivered }
        waitFor("reply over the socket") { "Received: hi there" in vm.contents() }
    }

    @Test
    fun typedCommandsShowOnlyTheServerReply() {
        val vm = loggedIn()
        vm.sendMessage("/exit")
        waitFor("reply") { vm.messages.value.isNotEmpty() }
        // A typed command adds no bubble of its own, only the server's reply.
        assertEquals(listOf("Session alpha stopped"), vm.contents())
        vm.sendMessage("still there?")
        waitFor("sent") { !vm.isSending.value }
        // With the session stopped, the message stays undelivered; waking the session later
        // reports one pending message, which is this one.
        assertFalse(vm.messages.value.last().delivered)
        vm.sendCommand("/wake")
        waitFor("wake reply") { vm.contents().last().startsWith("Session alpha is awake") }
        assertEquals("Session alpha is awake; delivered 1 pending message(s)", vm.contents().last())
    }

    @Test
    fun sendFailureIsReported() {
        val vm = loggedIn()
        // Stopping the server first makes the send fail, yet the message stays in the list.
        server.stop()
        vm.sendMessage("lost")
        waitFor("error") { vm.error.value.orEmpty().startsWith("Failed to send: ") }
        assertEquals(listOf("lost"), vm.contents())
    }

    @Test
    fun sendImageUploadsThePickedFile() {
        val vm = loggedIn()
        val image = File.createTempFile("pick", ".png").apply { writeBytes(ByteArray(123) { it.toByte() }) }
        vm.sendImage(Uri.fromFile(image))
        waitFor("image message") { vm.messages.value.isNotEmpty() }
        // The 123 bytes of a .png file arrive under the name image.jpg, and the stored upload must
        // match them byte for byte.
        assertTrue(vm.contents().single().endsWith("image.jpg (123 bytes)"))
        val stored = File(server.root, "alpha/uploads").listFiles()!!.single()
        assertTrue(stored.readBytes().contentEquals(image.readBytes()))
    }

    @Test
    fun pushedMessageIsAddedOnce() {
        val vm = loggedIn()
        val pushed = server.say("alpha", "from the server")
        // The message already in the list is pushed again over the socket; it must not appear
        // twice, and later messages must still arrive.
        server.push("alpha", pushed)
        server.say("alpha", "after")
        waitFor("pushed messages") { "after" in vm.contents() }
        assertEquals(listOf("from the server", "after"), vm.contents())
    }

    @Test
    fun watchShowsTerminalLinesUntilCleared() {
        val vm = loggedIn()
        vm.sendCommand("/new")
        waitFor("new reply") { vm.contents().lastOrNull() == "Started a new conversation in alpha" }
        vm.loadWatch()
        waitFor("watch") { vm.watchOutput.value != null }
        // The watch shows the server's terminal lines: the login, then the command sent above.
        assertEquals("login: ada\nalpha: /new", vm.watchOutput.value)
        vm.clearWatch()
        assertEquals(null, vm.watchOutput.value)
    }

    @Test
    fun filesOpenGoIntoFolderBackAndFail() {
        val vm = loggedIn()
        vm.openFiles()
        waitFor("root") { vm.files.value.isNotEmpty() }
        assertEquals(listOf("docs" to "dir"), vm.files.value.map { it.name to it.type })
        vm.navigateToPath("docs")
        waitFor("docs") { vm.files.value.firstOrNull()?.name == "notes.txt" }
        // Entry paths are relative to the root, not to the folder being listed.
        assertEquals("docs/notes.txt", vm.files.value.single().path)
        vm.navigateBack()
        waitFor("back at root") { vm.files.value.firstOrNull()?.name == "docs" }
        assertEquals("", vm.filesPath.value)
        // A path that climbs above the root fails, empties the listing and sets the error.
        vm.navigateToPath("../..")
        waitFor("failure") { vm.files.value.isEmpty() }
        assertTrue(vm.error.value!!.startsWith("Failed to load files: "))
        vm.closeFiles()
        assertFalse(vm.showFiles.value)
    }

    @Test
    fun instructionsAndStartupMessageAreEditedAndSaved() {
        val vm = loggedIn()
        vm.openInstructions()
        // Both editors load at the same time, and each tracks its own loading and saving flags.
        vm.openStartupMessage()
        waitFor("loaded") { !vm.instructionsLoading.value && !vm.startupMessageLoading.value }
        assertEquals("", vm.instructionsContent.value)
        vm.updateInstructionsText("Be brief.")
        vm.updateStartupMessageText("Hello!")
        vm.saveInstructions()
        vm.saveStartupMessage()
        waitFor("saved") { !vm.instructionsSaving.value && !vm.startupMessageSaving.value }
        vm.closeInstructions()
        vm.closeStartupMessage()
        // Clearing the local text before reopening shows that the reloaded values came from the
        // server.
        vm.updateInstructionsText("")
        vm.updateStartupMessageText("")
        vm.openInstructions()
        vm.openStartupMessage()
        waitFor("reloaded") { vm.instructionsContent.value.isNotEmpty() && vm.startupMessageContent.value.isNotEmpty() }
        assertEquals("Be brief.", vm.instructionsContent.value)
        assertEquals("Hello!", vm.startupMessageContent.value)
        // Saved instructions are written into the session's folder on the server.
        assertEquals("Be brief.", File(server.root, "alpha/instructions.md").readText())
    }

    @Test
    fun searchFindsMessagesAndSwitchesToTheirSession() {
        val vm = loggedIn()
        server.say("alpha", "the Lighthouse keeper")
        server.say("beta", "a lighthouse at night")
        vm.openSearch()
        vm.performSearch("l")
        // Matching ignores case, so both Lighthouse and lighthouse match the query LIGHTHOUSE.
        vm.performSearch("LIGHTHOUSE")
        waitFor("results") { vm.searchResults.value.size == 2 }
        // The beta message, which was said last, comes first.
        assertEquals(listOf("beta", "alpha"), vm.searchResults.value.map(SearchResult::session))
        vm.performSearch("lighthouse", sessionFilter = "alpha")
        waitFor("filtered") { vm.searchResults.value.size == 1 }
        vm.navigateToSearchResult(vm.searchResults.value.single())
        assertEquals("alpha", vm.currentSession.value)
        vm.openSearch()
        vm.performSearch("night")
        waitFor("beta result") { vm.searchResults.value.isNotEmpty() }
        vm.navigateToSearchResult(vm.searchResults.value.single())
        // Choosing a result closes the search, switches to the result's session and loads that
        // session's history.
        assertFalse(vm.showSearch.value)
        assertEquals("beta", vm.currentSession.value)
        waitFor("beta history") { vm.contents() == listOf("a lighthouse at night") }
    }

    /**
     * Starts on an address where nothing listens, then sets the password and address at run time;
     * the view model must rebuild its API and socket, load the sessions and register a push token.
     */
    @Test
    fun newServerUrlAndPasswordRebuildApiAndSocket() {
        val closed = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("server_url", "http://127.0.0.1:$closed").commit()
        val vm = newViewModel()
        val login = Request.Builder().url("${server.url}/api/login")
            .post("""{"username":"ada","password":"secret"}""".toRequestBody("application/json".toMediaType())).build()
        val token = OkHttpClient().newCall(login).execute().use { Regex("\"token\":\"([^\"]+)\"").find(it.body!!.string())!!.groupValues[1] }
        // The token from the direct login call is set as the password, the same way the UI test
        // stores it.
        vm.updatePassword(token)
        vm.updateServerUrl(server.url)
        waitFor("sessions and socket") { vm.sessions.value.size == 2 && server.sockets("alpha") == 1 }
        waitFor("push token") { server.pushTokens.isNotEmpty() }
    }
}
