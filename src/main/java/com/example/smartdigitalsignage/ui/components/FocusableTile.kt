/*
 * Draws a rounded card that gains a shadow and an accent border while focused, and passes that
 * focus flag to its content. The remembered interaction source is given to the focusable modifier,
 * which records focus changes in it. Collecting it produces the state that drives both the styling
 * and the content lambda.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing

/**
 * Generic focusable card. Lifts and outlines on focus.
 * Press handling is the caller's responsibility (wrap in Modifier.onKeyEvent
 * on the parent or pass an onClick via Modifier.clickable). The tile simply
 * paints focus state from `interactionSource`.
 */
@Composable
fun FocusableTile(
    modifier: Modifier = Modifier,
    initiallyFocused: Boolean = false,
    cornerRadius: Dp = Spacing.cardCornerLg,
    content: @Composable (focused: Boolean) -> Unit,
) {
    // remember keeps one source across recompositions; a fresh one each time would lose the
    // collected focus state.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // initiallyFocused only forces the focused look and requests no focus, so when true the tile
    // stays highlighted after focus leaves.
    val isFocused = focused || initiallyFocused

    val shape = RoundedCornerShape(cornerRadius)

    Box(
        modifier = modifier
            .shadow(if (isFocused) 24.dp else 0.dp, shape)
            .clip(shape)
            .background(SignageColors.surfaceCard)
            .border(
                if (isFocused) Spacing.focusRing else 1.dp,
                if (isFocused) SignageColors.accentBlue else SignageColors.surfaceLine,
                shape,
            )
            .focusable(interactionSource = interactionSource),
    ) {
        // Content gets the same combined flag the styling uses.
        content(isFocused)
    }
}
