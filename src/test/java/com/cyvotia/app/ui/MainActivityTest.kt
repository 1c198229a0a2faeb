/*
 * Drives MainActivity through Compose semantics against a fresh SessionServer for each test.
 * Before each test, the factory's static instance is cleared and the server address is written to
 * shared preferences. Each test then launches the activity itself, and After closes that scenario
 * and stops the server.
 */
package com.cyvotia.app.ui

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvotia.stub.SessionServer
import java.nio.file.Files
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val prefs by lazy {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("copilot_prefs", Context.MODE_PRIVATE)
    }
    private lateinit var server: SessionServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startServer() {
        // The library keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val root = Files.createTempDirectory("files").toFile()
        server = SessionServer(mapOf("ada" to "secret"), mapOf("alpha" to true, "beta" to false), root).start()
        // Only the address is written here; a test that needs a stored token or a particular
        // session writes it before launching.
        prefs.edit().putString("server_url", server.url).commit()
    }

    @After
    fun stop() {
        // Every test must assign scenario before it ends, because closing it here reads the
        // lateinit value.
        scenario.close()
        server.stop()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        // Substring matching lets a node holding longer text, such as several terminal lines,
        // count as a match.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsDrawerAndLoginListsSessions() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Sessions").performClick()
        // The drawer's title text shows that the drawer opened.
        compose.onNodeWithText("Copilot Sessions").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        compose.onNodeWithText("Login").performClick()
        waitForText("Beta")
        compose.onNodeWithText("Alpha").assertExists()
        // The user name appears once the login succeeds.
        compose.onNodeWithText("ada").assertExists()
        compose.onNodeWithText("Watch terminal").performClick()
        waitForText("login: ada")
        // The watch output must sit in a scrollable node, not just in any text.
        compose.onNode(hasScrollAction() and hasText("login: ada", substring = true)).assertExists()
    }

    @Test
    fun errorIsShownUntilDismissed() {
        val login = Request.Builder().url("${server.url}/api/login")
            .post("""{"username":"ada","password":"secret"}""".toRequestBody("application/json".toMediaType())).build()
        // Logs in outside the app and pulls the token field out of the JSON reply with a regex, so
        // the app starts already authorised without using the drawer.
        val token = OkHttpClient().newCall(login).execute().use { Regex("\"token\":\"([^\"]+)\"").find(it.body!!.string())!!.groupValues[1] }
        // The token is stored as the password, and the session is one the server does not have, so
        // loading its history fails with HTTP 404.
        prefs.edit().putString("server_password", token).putString("current_session", "ghost").commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Failed to load history: HTTP 404")
        compose.onNodeWithText("Dismiss").performClick()
        // After Dismiss, no node may hold any part of the error message.
        compose.onNodeWithText("Failed to load history", substring = true).assertDoesNotExist()
    }
}
