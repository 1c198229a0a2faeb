/*
 * Shows the watch output as small, light-blue monospace text that scrolls vertically, so long
 * output stays readable.
 */
package com.cyvotia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * UI for displaying watch output.
 */
internal class SessionDrawerWatchOutput(
    private val watchOutput: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = watchOutput,
            modifier =
                Modifier
                    .padding(8.dp)
                    .verticalScroll(rememberScrollState()),
            color = Color(0xFF90CAF9),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
