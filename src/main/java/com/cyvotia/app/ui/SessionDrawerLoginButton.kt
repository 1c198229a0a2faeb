/*
 * Draws the login button's row content. While a login is in progress it shows a small white
 * spinner and a gap before the label. The label switches between login and in-progress wording.
 */
package com.cyvotia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Login button content with loading state.
 */
private class SessionDrawerLoginButton(
    private val isLoggingIn: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The spinner and spacer appear only while logging in, so the idle button holds the label
        // alone.
        if (isLoggingIn) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // The 8dp spacer keeps the spinner from touching the label text.
            Spacer(Modifier.width(8.dp))
        }
        Text(if (isLoggingIn) "Logging in..." else "Login")
    }
}
