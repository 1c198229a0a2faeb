/*
 * Hosts ChatScreen in a dark Material theme as the activity's whole content.
 */
package com.cyvotia.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The launcher activity: the chat screen over the ChatViewModel that outlives configuration changes.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // viewModel() returns the ChatViewModel kept in this activity's store, so a
                // recreated activity gets the same instance and state.
                ChatScreen(viewModel())
            }
        }
    }
}
