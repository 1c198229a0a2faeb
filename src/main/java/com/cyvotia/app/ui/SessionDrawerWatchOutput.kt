package com.cyvotia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * UI for displaying watch output.
 */
internal class SessionDrawerWatchOutput(
    private val watchOutput: String,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Padding comes before scroll, so the margin stays fixed around the scrolling text. Scroll
        // position is remembered here and resets if this leaves composition.
        androidx.compose.material3.Text(
            text = watchOutput,
            modifier =
                androidx.compose.ui.Modifier
                    .padding(8.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            color = androidx.compose.ui.graphics.Color(0xFF90CAF9),
            fontSize = 11.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
        )
    }
}
