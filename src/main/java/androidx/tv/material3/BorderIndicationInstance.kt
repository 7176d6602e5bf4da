package androidx.tv.material3

import androidx.compose.foundation.IndicationInstance
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Draws the content, then the border's [brush] with the [border] width along [shape], [inset]
 * inside the bounds. The stroke is centred half its width further in, so all of it stays inside.
 */
internal class BorderIndicationInstance(
    private val brush: State<Brush>,
    private val border: State<Dp>,
    private val shape: State<Shape>,
    private val density: Density,
    private val inset: State<Dp>,
) : IndicationInstance {
    override fun ContentDrawScope.drawIndication() {
        drawContent()
        val density = this@BorderIndicationInstance.density
        val widthPx = with(density) { border.value.toPx() }
        val offset = with(density) { inset.value.toPx() } + widthPx / 2
        val outlineSize = Size(size.width - 2 * offset, size.height - 2 * offset)
        if (widthPx <= 0f || outlineSize.minDimension <= 0f) return
        val outline = shape.value.createOutline(outlineSize, layoutDirection, density)
        translate(offset, offset) {
            drawOutline(outline, brush.value, style = Stroke(width = widthPx))
        }
    }
}
