/*
 * Builds the app's single Compose screen from ChatViewModel state flows. The screen hosts a drawer
 * for login and session choice, and a scaffold whose top bar opens the drawer, the search panel
 * and a command menu. Every user action calls back into the view model, and the screen redraws
 * only from the flows it collects. Below the bar, an error banner sits above exactly one panel,
 * picked by the show flags in a fixed order, with the message list as the default.
 */
package com.cyvotia.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvotia.app.data.ChatMessage
import com.cyvotia.app.data.FileInfo
import com.cyvotia.app.data.SearchResult
import com.cyvotia.app.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

/** The commands that the top bar's menu sends without a bubble. */
private val MENU_COMMANDS = listOf("/wake", "/new", "/exit")

/**
 * The drawer of sessions and actions over the current session's messages; a panel that is open
 * takes the place of the messages until it is closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel) {
    val sessions by viewModel.sessions.collectAsState()
    val currentSession by viewModel.currentSession.collectAsState()
    val serverUrl by viewModel.serverUrl.collectAsState()
    val loggedInUser by viewModel.loggedInUser.collectAsState()
    val isLoggingIn by viewModel.isLoggingIn.collectAsState()
    val loginError by viewModel.loginError.collectAsState()
    val watchOutput by viewModel.watchOutput.collectAsState()
    val error by viewModel.error.collectAsState()
    val showFiles by viewModel.showFiles.collectAsState()
    val showInstructions by viewModel.showInstructions.collectAsState()
    val showStartupMessage by viewModel.showStartupMessage.collectAsState()
    val showSearch by viewModel.showSearch.collectAsState()
    // menuOpen uses plain remember, so an open menu closes after a configuration change; the
    // overflow button sets it true, and a dismiss or a pick sets it false.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }

    // Choosing a session switches the view model and also closes the drawer; closing is a suspend
    // animation, so it is launched in scope.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            SessionDrawerContent(
                sessions = sessions,
                currentSession = currentSession,
                onSessionSelected = {
                    viewModel.selectSession(it)
                    scope.launch { drawerState.close() }
                },
                serverUrl = serverUrl,
                onLogin = viewModel::login,
                onLogout = viewModel::logout,
                loggedInUser = loggedInUser,
                isLoggingIn = isLoggingIn,
                loginError = loginError,
                watchOutput = watchOutput,
                onWatchClick = viewModel::loadWatch,
                onWatchDismiss = viewModel::clearWatch,
                onFilesClick = viewModel::openFiles,
                onInstructionsClick = viewModel::openInstructions,
                onStartupMessageClick = viewModel::openStartupMessage
            )
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(currentSession) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Sessions")
                        }
                    },
                    actions = {
                        IconButton(onClick = viewModel::openSearch) {
                            Icon(Icons.Default.Search, contentDescription = "Search")
                        }
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "Commands")
                            }
                            // Sharing the Box with the overflow button keeps the menu anchored to
                            // that button.
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Each pick closes the menu first, then sends the raw command
                                // through sendCommand, so no bubble of the user's own is added,
                                // only the server's reply.
                                MENU_COMMANDS.forEach { command ->
                                    DropdownMenuItem(text = { Text(command) }, onClick = {
                                        menuOpen = false
                                        viewModel.sendCommand(command)
                                    })
                                }
                            }
                        }
                    }
                )
            }
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // The banner shows whenever error is non-null, above whichever panel is open, and
                // stays until clearError sets error back to null.
                error?.let {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight gives the text the leftover width, so a long error wraps instead
                        // of pushing Dismiss off the screen.
                        Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = viewModel::clearError) { Text("Dismiss") }
                    }
                }
                when {
                    // Branch order decides which panel wins when more than one flag is true: files
                    // first, then instructions, the startup message and search, with the messages
                    // last.
                    showFiles -> FilesPanel(viewModel)
                    // These flows are collected only inside this branch, so the screen follows
                    // them only while the panel is shown. Each keystroke goes back through
                    // updateInstructionsText, but the server copy changes only when Save calls
                    // saveInstructions.
                    showInstructions -> TextEditorPanel(
                        title = "Instructions",
                        content = viewModel.instructionsContent.collectAsState().value,
                        loading = viewModel.instructionsLoading.collectAsState().value,
                        saving = viewModel.instructionsSaving.collectAsState().value,
                        onChange = viewModel::updateInstructionsText,
                        onSave = viewModel::saveInstructions,
                        onClose = viewModel::closeInstructions
                    )
                    // This is the same editor with the startup-message flows and callbacks; the
                    // two editors differ only in these arguments.
                    showStartupMessage -> TextEditorPanel(
                        title = "Startup message",
                        content = viewModel.startupMessageContent.collectAsState().value,
                        loading = viewModel.startupMessageLoading.collectAsState().value,
                        saving = viewModel.startupMessageSaving.collectAsState().value,
                        onChange = viewModel::updateStartupMessageText,
                        onSave = viewModel::saveStartupMessage,
                        onClose = viewModel::closeStartupMessage
                    )
                    showSearch -> SearchPanel(viewModel, currentSession)
                    else -> MessagesPanel(viewModel)
                }
            }
        }
    }
}

/**
 * Shows the message list, with a load-older row at its top and a composer at its bottom. The typed
 * text is kept with rememberSaveable, so it survives configuration changes, and it is cleared as
 * soon as it is handed to sendMessage.
 */
@Composable
private fun MessagesPanel(viewModel: ChatViewModel) {
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isSending by viewModel.isSending.collectAsState()
    // hasMoreMessages adds the load-older row and also shifts every message's list index by one,
    // which the scroll below has to account for.
    val hasMoreMessages by viewModel.hasMoreMessages.collectAsState()
    val isLoadingOlder by viewModel.isLoadingOlder.collectAsState()
    val listState = rememberLazyListState()
    var text by rememberSaveable { mutableStateOf("") }
    // The picker returns a content Uri, or null if the user backs out; only a non-null Uri reaches
    // sendImage.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::sendImage)
    }
    // Follows the newest message; older pages are prepended and leave the last one as it is.
    LaunchedEffect(messages.lastOrNull()?.id) {
        // With the load-older row at index 0, message i sits at list index i + 1. For example, 30
        // messages with more on the server put the newest at 29 + 1 = 30; without the row it would
        // sit at 29.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex + if (hasMoreMessages) 1 else 0)
    }

    Column(Modifier.fillMaxSize()) {
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            if (hasMoreMessages) {
                item {
                    // The button is disabled while a page is loading, so repeated taps cannot
                    // start overlapping loads.
                    TextButton(onClick = viewModel::loadOlderMessages, enabled = !isLoadingOlder) {
                        Text(if (isLoadingOlder) "Loading..." else "Load older messages")
                    }
                }
            }
            // Messages are listed oldest first, so the newest one sits at the bottom, next to the
            // composer.
            items(messages) { MessageItem(it) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImage.launch("image/*") }) {
                Icon(Icons.Default.Image, contentDescription = "Send image")
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("Message") },
                modifier = Modifier.weight(1f)
            )
            // The field is cleared right after sendMessage is called, before the send finishes.
            // The button stays disabled while isSending is true, so a second tap cannot start
            // another send.
            Button(
                onClick = {
                    viewModel.sendMessage(text)
                    text = ""
                },
                enabled = !isSending,
                modifier = Modifier.padding(start = 8.dp)
            ) { Text("Send") }
        }
    }
}

/**
 * Draws one bubble. The role user marks the device's own messages, which are aligned right in the
 * primary container colour; every other role is aligned left. The delivered mark shows only on own
 * messages whose delivered flag is true.
 */
@Composable
private fun MessageItem(message: ChatMessage) {
    val mine = message.role == "user"
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(Modifier.padding(8.dp)) {
                Text(message.role, style = MaterialTheme.typography.labelSmall)
                Text(message.content)
                if (mine && message.delivered) Text("✓ delivered", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Browses the server's files. The path is shown with a leading slash, so the root, which is the
 * empty path, reads as /. Only folders open, through navigateToPath; Back calls navigateBack and
 * Close hides the panel.
 */
@Composable
private fun FilesPanel(viewModel: ChatViewModel) {
    val path by viewModel.filesPath.collectAsState()
    val files by viewModel.files.collectAsState()
    val loading by viewModel.filesLoading.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::navigateBack) { Text("Back") }
            Text("/$path", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = viewModel::closeFiles) { Text("Close") }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxSize()) {
            // Each row hands its own path to navigateToPath, so paths such as docs/notes.txt come
            // from the server rather than being built here.
            items(files) { FileItem(it, onOpen = viewModel::navigateToPath) }
        }
    }
}

/**
 * A type of dir marks a folder, which gets the folder icon, the word folder and a click handler;
 * any other type shows its size and MIME type and cannot be clicked.
 */
@Composable
private fun FileItem(file: FileInfo, onOpen: (String) -> Unit) {
    val isDir = file.type == "dir"
    ListItem(
        headlineContent = { Text(file.name) },
        supportingContent = { Text(if (isDir) "folder" else "${file.size} bytes · ${file.mime}") },
        leadingContent = { Icon(if (isDir) Icons.Default.Folder else Icons.Default.Description, contentDescription = null) },
        modifier = if (isDir) Modifier.clickable { onOpen(file.path) } else Modifier
    )
}

/** The editor of the instructions and of the startup message. */
@Composable
private fun TextEditorPanel(
    title: String,
    content: String,
    loading: Boolean,
    saving: Boolean,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Save is disabled while a save is in flight, and meanwhile its label reads Saving...
            Button(onClick = onSave, enabled = !saving) { Text(if (saving) "Saving..." else "Save") }
            TextButton(onClick = onClose) { Text("Close") }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The field is fully controlled: it shows content from the view model, so an edit appears
        // only after onChange writes it back.
        OutlinedTextField(value = content, onValueChange = onChange, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Shows a search form above the result list. The query and the one-session switch are local
 * saveable state, and nothing is sent until Search is pressed. Search calls performSearch with the
 * current session as the filter when the switch is on, or with null to search every session.
 */
@Composable
private fun SearchPanel(viewModel: ChatViewModel, currentSession: String) {
    val results by viewModel.searchResults.collectAsState()
    val loading by viewModel.searchLoading.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var thisSessionOnly by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search messages") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = viewModel::closeSearch) { Text("Close") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = thisSessionOnly, onCheckedChange = { thisSessionOnly = it })
            Text("Only $currentSession", Modifier.weight(1f).padding(start = 8.dp))
            Button(onClick = { viewModel.performSearch(query, if (thisSessionOnly) currentSession else null) }) {
                Text("Search")
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The list content is whatever SearchResultsLazyColumn returns for the results, with
        // navigateToSearchResult as the click action.
        LazyColumn(Modifier.fillMaxSize(), content = SearchResultsLazyColumn(results, viewModel::navigateToSearchResult))
    }
}

/** One search result: where it was found and the text around the match. */
@Composable
internal fun SearchResultItem(result: SearchResult, onClick: () -> Unit) {
    // The overline names the session and role, so a hit from another session can be recognised
    // before it is clicked.
    ListItem(
        overlineContent = { Text("${result.session} · ${result.role}") },
        headlineContent = { Text(result.snippet) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
