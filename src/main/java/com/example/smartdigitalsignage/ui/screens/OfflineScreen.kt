/*
 * Renders a full-screen offline notice with a warning badge, a title, detail text, a Retry button
 * and a connectivity tip, centred over a vertical gradient. OfflineScreen creates a
 * FocusRequester, attaches it to the private RetryButton through that button's modifier, and
 * requests focus once so a remote's D-pad starts on the button. RetryButton tracks its own focus
 * through a MutableInteractionSource and changes its fill and border while focused. While
 * isRetrying is true, the label changes and the button neither takes clicks nor becomes focusable.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing
import com.example.smartdigitalsignage.ui.theme.monoFamily

/**
 * Shown when the app cannot reach the network. Provides one 'Retry' button that takes focus
 * when the screen first appears. Title and detail are parameterized so the same composable
 * can describe different connection failures.
 */
@Composable
fun OfflineScreen(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Can't reach the network",
    detail: String? = null,
    isRetrying: Boolean = false
) {
    // remember keeps one FocusRequester across recompositions, so the modifier attached below and
    // the request in the effect refer to the same object.
    val retryFocus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the screen enters composition and is not repeated
    // later, for example when isRetrying changes. runCatching discards any exception requestFocus
    // throws, such as when the requester is not yet attached.
    LaunchedEffect(Unit) {
        runCatching { retryFocus.requestFocus() }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to SignageColors.surfaceBase,
                    1f to Color(0xFF030510)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            modifier = Modifier.padding(horizontal = Spacing.screenMarginH)
        ) {
            // Simple warn-coloured badge.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .border(3.dp, SignageColors.warn, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "!",
                    color = SignageColors.warn,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(Spacing.sm))
            Text(
                text = title,
                style = MaterialTheme.typography.displaySmall.copy(color = SignageColors.textHi)
            )
            // A null detail falls back to the fixed background-retry message, so the second line
            // is never empty.
            Text(
                text = detail
                    ?: "We'll keep trying in the background. Hit Retry to try right now.",
                style = MaterialTheme.typography.bodyLarge
                    .copy(color = SignageColors.textMid)
            )

            Spacer(Modifier.height(Spacing.md))

            // label and enabled both follow isRetrying. True gives "Retrying…" and a button that
            // ignores clicks and cannot be focused; false gives "Retry". The focusRequester
            // modifier is what lets the effect above move focus here.
            RetryButton(
                label = if (isRetrying) "Retrying…" else "Retry",
                enabled = !isRetrying,
                onClick = onRetry,
                modifier = Modifier.focusRequester(retryFocus)
            )

            Text(
                text = "Tip · check that the TV is on Wi-Fi or wired Ethernet",
                style = MaterialTheme.typography.labelMedium.copy(
                    color = SignageColors.textLow,
                    fontFamily = monoFamily
                ),
                modifier = Modifier.padding(top = Spacing.lg)
            )
        }
    }
}

/**
 * Draws a rounded button 220 dp wide whose appearance follows focus rather than presses.
 * indication is null, so there is no ripple, and the focused colours are the only visual feedback.
 */
@Composable
private fun RetryButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to both clickable and focusable below, so this state
    // sees their focus events and is true while the button holds focus.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(Spacing.cardCorner)

    // clip comes before background so the fill follows the rounded shape. padding comes last, so
    // it insets the label within the 220 dp width instead of widening the button.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                if (focused) SignageColors.accentBlue
                else SignageColors.surfaceCardHi
            )
            .border(
                if (focused) Spacing.focusRing else 1.dp,
                if (focused) SignageColors.accentBlue else SignageColors.surfaceLine,
                shape
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .focusable(enabled = enabled, interactionSource = interaction)
            .width(220.dp)
            .padding(horizontal = Spacing.xl, vertical = Spacing.md),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium.copy(
                color = SignageColors.textHi,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}
