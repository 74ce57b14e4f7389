/*
 * Paints a filter preview for a thumbnail canvas. A filled circle goes down first, then
 * FilterRenderer draws the filter onto the platform canvas underneath, so the filter appears over
 * the circle.
 */
package com.lannovio.hush.ui.camera

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.lannovio.hush.ui.camera.filters.Filter
import com.lannovio.hush.ui.camera.filters.FilterRenderer

/**
 * Draws the preview of [filter] inside a filter thumbnail.
 */
internal class FilterCanvasDrawer(private val filter: Filter) : (DrawScope) -> Unit {
    /**
     * The circle's radius is 24% of the smaller side. On a 100 by 100 area the radius is 24 and
     * the centre is at x 50, y 62, just below the middle.
     */
    override fun invoke(drawScope: DrawScope) {
        // A plain circle stands in for a face behind the filter.
        drawScope.drawCircle(
            color = Color(0xFFF1D7C3),
            radius = drawScope.size.minDimension * 0.24f,
            center = drawScope.center.copy(y = drawScope.size.height * 0.62f),
        )
        // The renderer gets a one-item face list built from the smaller side of the area, together
        // with the filter.
        with(FilterRenderer) {
            drawScope.drawIntoCanvas { c ->
                draw(
                    c.nativeCanvas,
                    listOf(sampleFace(drawScope.size.minDimension)),
                    filter,
                )
            }
        }
    }
}
