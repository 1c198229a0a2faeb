/*
 * Builds a navigation drawer for picking a session, signing in or out, and opening server actions.
 * SessionDrawerContent stacks a header, then either a user row or a login form, then the session
 * list, a column of action items and an optional terminal output panel, all inside one
 * ModalDrawerSheet. Its only local state is the login form's text. Every other value comes in as a
 * parameter and every action leaves through a callback, so the caller owns the session, login and
 * watch state and must update it for the drawer to change. SessionItem draws one session entry
 * with a coloured status dot.
 */
package com.cyvotia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvotia.app.data.SessionInfo

/**
 * Chooses its branches only from caller state. A blank loggedInUser shows the login form instead
 * of the user row, and a non-null watchOutput adds the output panel. isLoggingIn only changes the
 * login button, so the caller must reset it after a login attempt ends.
 */
@Composable
fun SessionDrawerContent(
    sessions: List<SessionInfo>,
    currentSession: String,
    onSessionSelected: (String) -> Unit,
    serverUrl: String,
    onLogin: (serverUrl: String, username: String, password: String) -> Unit,
    onLogout: () -> Unit,
    loggedInUser: String,
    isLoggingIn: Boolean,
    loginError: String?,
    watchOutput: String?,
    onWatchClick: () -> Unit,
    onWatchDismiss: () -> Unit,
    onFilesClick: () -> Unit,
    onInstructionsClick: () -> Unit,
    onStartupMessageClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    ModalDrawerSheet(modifier = modifier) {
        Text("Copilot Sessions", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        Divider()

        // Logged-in user, or the login form
        if (loggedInUser.isNotBlank()) {
            // The name Text takes weight(1f), which gives it all the width left after the icon and
            // spacer. That pushes the logout button to the row's right end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Person, contentDescription = null, tint = Color(0xFF82B1FF))
                Spacer(Modifier.width(8.dp))
                Text(
                    loggedInUser,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold
                )
                // Only reports the click through onLogout. The login form comes back only after
                // the caller passes a blank loggedInUser.
                TextButton(onClick = onLogout) {
                    Text("🚪", fontSize = 16.sp)
                }
            }
        } else {
            // Keying remember on serverUrl throws away the user's edits whenever the caller passes
            // a new URL. Without a new URL, edits survive recomposition. All three fields are
            // dropped when this branch leaves composition, so after a login the form starts empty
            // again.
            var editingUrl by remember(serverUrl) { mutableStateOf(serverUrl) }
            var username by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            OutlinedTextField(
                value = editingUrl,
                onValueChange = { editingUrl = it },
                label = { Text("Server") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            )
            // Lives inside the form branch, so a non-null loginError is hidden once loggedInUser
            // is non-blank.
            if (loginError != null) {
                Text(
                    loginError,
                    color = Color(0xFFCF6679),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
                )
            }
            // Sends the edited URL, not the serverUrl parameter. The button is enabled only when
            // no login is running and both username and password contain a non-whitespace
            // character. For example, username "ann" with password "  " leaves it disabled.
            Button(
                onClick = { onLogin(editingUrl, username, password) },
                enabled = !isLoggingIn && username.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                // While a login runs, a 16dp spinner and spacer sit before the "Connecting..."
                // label inside the disabled button.
                if (isLoggingIn) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(if (isLoggingIn) "Connecting..." else "Login")
            }
        }

        Divider(modifier = Modifier.padding(vertical = 8.dp))

        // Session list
        // weight(1f) lets the list take all leftover height, which keeps the action items below it
        // pinned to the bottom of the sheet.
        LazyColumn(
            modifier = Modifier.weight(1f),
            content = SessionDrawerSessionsBuilder(sessions, currentSession, onSessionSelected)
        )

        // Actions — pinned to bottom
        Divider(modifier = Modifier.padding(vertical = 8.dp))
        // Every action item passes selected = false, so none of them is ever highlighted as
        // current.
        NavigationDrawerItem(
            icon = { Icon(Icons.Default.Description, null) },
            label = { Text("📋 Instructions & Startup") },
            selected = false,
            onClick = onInstructionsClick,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        // onStartupMessageClick defaults to an empty lambda. When a caller omits it, this item
        // still appears but does nothing when tapped.
        NavigationDrawerItem(
            icon = { Icon(Icons.Default.FolderOpen, null) },
            label = { Text("Startup message") },
            selected = false,
            onClick = onStartupMessageClick,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            icon = { Icon(Icons.Default.FolderOpen, null) },
            label = { Text("Files on server") },
            selected = false,
            onClick = onFilesClick,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            icon = { Icon(Icons.Default.Terminal, null) },
            label = { Text("Watch terminal") },
            selected = false,
            onClick = onWatchClick,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        // The panel is gated only on null, so an empty string still shows an empty panel and the
        // Dismiss button. heightIn caps the panel at 300dp however long the output is.
        if (watchOutput != null) {
            Divider(modifier = Modifier.padding(vertical = 4.dp))
            Surface(
                modifier = Modifier.fillMaxWidth().padding(8.dp).heightIn(max = 300.dp),
                shape = MaterialTheme.shapes.small,
                color = Color(0xFF1A1A1A)
            ) {
                // SessionDrawerWatchOutput(watchOutput) returns a function, and the trailing ()
                // calls it right away inside the Surface.
                SessionDrawerWatchOutput(watchOutput)()
            }
            // Only calls onWatchDismiss. The panel stays until the caller sets watchOutput to
            // null.
            TextButton(onClick = onWatchDismiss, modifier = Modifier.padding(horizontal = 16.dp)) {
                Text("Dismiss")
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Draws one session entry. With isOnline and hasPending left at their false defaults, the dot is
 * the dim offline grey.
 */
@Composable
internal fun SessionItem(
    name: String,
    isSelected: Boolean,
    isOnline: Boolean = false,
    hasPending: Boolean = false,
    onClick: () -> Unit
) {
    // when checks hasPending first, so a session that is both pending and online shows orange, not
    // green.
    val dotColor = when {
        hasPending -> Color(0xFFFF9800)  // orange — pending
        isOnline -> Color(0xFF4CAF50)    // green — live
        else -> Color(0xFF555555)        // dim — offline
    }

    // The label upper-cases only the name's first character, so "alpha" shows as "Alpha" and an
    // empty name stays empty. The label is bold only for the selected entry.
    NavigationDrawerItem(
        icon = {
            Box {
                Icon(Icons.Default.Person, contentDescription = null)
                // Status dot
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-2).dp)
                ) {
                    // drawCircle without a radius or centre uses half the canvas's smaller side,
                    // centred, so the circle fills the 10dp box with a 5dp radius.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        drawCircle(dotColor)
                    }
                }
            }
        },
        label = { Text(name.replaceFirstChar { it.uppercase() }, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal) },
        selected = isSelected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}
