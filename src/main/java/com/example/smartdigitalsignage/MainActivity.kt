package com.example.smartdigitalsignage

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

private const val OFFLINE_FAILURE_THRESHOLD = 3

/**
 * Rotates [content] by [rotation] degrees about its center.
 *
 * For quarter turns (90, 270) the child is measured with swapped constraints so
 * it lays out in the rotated frame; it is then centered in the parent and
 * rotated with a graphics layer. The layout's own bounds always equal the
 * parent's maximum size.
 */
@Composable
private fun RotatedSurface(rotation: Int, content: @Composable () -> Unit) {
    // A zero rotation renders the content directly, with no extra layout or fill-max-size.
    if (rotation == 0) { content(); return }
    val policy = remember(rotation) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>, constraints: Constraints,
            ): MeasureResult {
                // Any angle other than 90 or 270, including 180, measures the child at the
                // parent's own size.
                val isQuarterTurn = rotation == 90 || rotation == 270
                val parentW = constraints.maxWidth
                val parentH = constraints.maxHeight
                // Swap constraints for quarter turns so the child is measured
                // in the rotated frame.
                val childConstraints = if (isQuarterTurn) {
                    // A 1920x1080 parent gives a fixed 1080x1920 child.
                    Constraints.fixed(parentH, parentW)
                } else {
                    Constraints.fixed(parentW, parentH)
                }
                // With no child, the layout still takes the parent's full size.
                val placeable = measurables.firstOrNull()?.measure(childConstraints)
                    ?: return layout(parentW, parentH) {}
                // Center the child's untransformed bounds in the parent;
                // rotationZ rotates the layer around its centre.
                return layout(parentW, parentH) {
                    // For 1080x1920 in 1920x1080, the offset is (420, -420). Turning about the
                    // centre then makes the child cover the parent exactly.
                    placeable.placeWithLayer(
                        x = (parentW - placeable.width) / 2,
                        y = (parentH - placeable.height) / 2,
                    ) { rotationZ = rotation.toFloat() }
                }
            }
        }
    }
    Layout(
        content        = content,
        modifier       = Modifier.fillMaxSize(),
        measurePolicy  = policy,
    )
}
