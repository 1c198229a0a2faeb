package com.cyvotia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp

/**
 * Login button content with loading state.
 */
private class SessionDrawerLoginButton(
    private val isLoggingIn: Boolean,
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.RowScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        // isLoggingIn is fixed per instance, so a new one is needed when it changes.
        if (isLoggingIn) {
            // Spinner and 8dp gap appear only while logging in, before the label.
            androidx.compose.material3.CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(16.dp),
                color = androidx.compose.ui.graphics.Color.White,
                strokeWidth = 2.dp,
            )
            androidx.compose.foundation.layout
                .Spacer(androidx.compose.ui.Modifier.width(8.dp))
        }
        androidx.compose.material3.Text(if (isLoggingIn) "Logging in..." else "Login")
    }
}
