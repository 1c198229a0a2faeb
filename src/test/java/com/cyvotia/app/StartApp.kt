/*
 * Runs the whole app under Robolectric. It seeds shared preferences before MainActivity launches,
 * drives the UI through Compose semantics finders, and polls the semantics tree until the expected
 * text appears. Screenshots are made by drawing the window's decor view into a bitmap, which needs
 * the native graphics mode and the fixed 411 by 891 dp screen that the class sets.
 */
package com.cyvotia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvotia.app.ui.MainActivity
import com.cyvotia.stub.SessionServer
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric against the stand-in server on 127.0.0.1 (account ada / secret, sessions alpha
 * and beta), logs in through the drawer, sends a message and writes pictures of the screen to target/.
 * Run it with `mvn test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    /**
     * An empty compose rule launches nothing itself; it only finds nodes in the activity that
     * ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val root = Files.createTempDirectory("files").toFile()
        File(root, "README.txt").writeText("Files of the stand-in server\n")
        // The accounts map a user to a password, and the sessions map a name to an online flag, so
        // alpha starts online and beta offline.
        val server = SessionServer(mapOf("ada" to "secret"), mapOf("alpha" to true, "beta" to false), root).start()
        // commit writes synchronously, so the address and starting session are in place before the
        // activity starts.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("copilot_prefs", Context.MODE_PRIVATE)
            .edit().putString("server_url", server.url).putString("current_session", "alpha").commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        println("Stand-in server at ${server.url}")
        compose.onNodeWithContentDescription("Sessions").performClick()
        // Text fields are found by their label text together with the ability to take text input.
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        compose.onNodeWithText("Login").performClick()
        // The Beta entry appears only once login has loaded the sessions, so this waits for the
        // login to finish.
        waitForText("Beta")
        picture(scenario, "screen-drawer.png")
        compose.onNodeWithText("Alpha").performClick()
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Hello from the app")
        compose.onNodeWithText("Send").performClick()
        // The server answers a message with Received: followed by its text, so this waits for the
        // full round trip.
        waitForText("Received: Hello from the app")
        picture(scenario, "screen-chat.png")
        scenario.close()
        server.stop()
    }

    /**
     * This uses exact text matching, and waitUntil fails the test after 10 000 ms.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun picture(scenario: ActivityScenario<MainActivity>, name: String) {
        // Lets pending recomposition and drawing finish, so the picture shows the latest state.
        compose.waitForIdle()
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative, so a target folder must exist under the working directory.
            val file = File("target/$name")
            file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Picture of the screen: ${file.absolutePath}")
        }
    }
}
