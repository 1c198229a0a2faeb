/*
 * A draw callback that fills a circle of the given color, using drawCircle's default center and
 * radius.
 */
package com.cyvotia.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private class SessionItemDotCanvas(
    private val dotColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(color = dotColor)
    }
}
