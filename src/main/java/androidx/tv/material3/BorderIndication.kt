package androidx.tv.material3

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Negative indication that applies a [Border] inside the given components bounds.
 * Negative in that sense that it indicates that the component is not currently
 * in a given state.
 *
 * @constructor Create an indication that supports a [brush], [width], and [shape]
 * @property brush The [Brush] used to paint the border
 * @property width The width of the border
 * @property shape The [Shape] of the border
 * @property inset The spacing between the components bounds and the border
 */
@ExperimentalTvMaterial3Api
class BorderIndication(
    private val brush: Brush,
    private val width: Dp,
    private val shape: Shape,
    private val inset: Dp = 0.dp,
) : Indication {
    /**
     * Unpacks a Border so both constructors build the same indication.
     */
    constructor(border: Border) : this(
        brush = border.border.brush,
        width = border.border.width,
        shape = border.shape,
        inset = border.inset
    )

    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val density = LocalDensity.current
        // State holders let the remembered instance read the latest brush, width, shape and inset
        // without being recreated when they change.
        val updatedBrush = rememberUpdatedState(brush)
        val updatedWidth = rememberUpdatedState(width)
        val updatedShape = rememberUpdatedState(shape)
        val updatedInset = rememberUpdatedState(inset)
        // The instance is rebuilt only for a new interaction source or density, since density is
        // passed by value rather than as state.
        return remember(interactionSource, density) {
            BorderIndicationInstance(
                brush = updatedBrush,
                border = updatedWidth,
                shape = updatedShape,
                density = density,
                inset = updatedInset
            )
        }
    }
}
