/*
 * Lays out a full-width TV top bar: the logo, a dim separator dot, the breadcrumb text, and then
 * an optional caller slot pushed to the right edge. The bar is a single row, and a weighted spacer
 * pushes the slot to the right. ClockText draws a caller-formatted string with monoFamily and
 * SemiBold weight.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing
import com.example.smartdigitalsignage.ui.theme.monoFamily

/**
 * Global top bar: Logo · breadcrumb, with an optional slot pushed to the right edge.
 */
@Composable
fun TopBar(
    breadcrumb: String,
    modifier: Modifier = Modifier,
    right: @Composable (RowScope.() -> Unit)? = null,
) {
    // Padding comes after fillMaxWidth, so the margins sit inside the full width. The spacedBy gap
    // applies between every pair of children, including the spacer.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = Spacing.screenMarginHMin,
                vertical = Spacing.lg,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Logo()
        Text(
            text = "·",
            color = SignageColors.textDim,
            style = MaterialTheme.typography.titleMedium,
        )
        // The explicit fontSize and fontWeight override the matching values from titleMedium.
        Text(
            text = breadcrumb,
            color = SignageColors.textMid,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleMedium,
        )
        // The spacer takes all leftover width, so the slot ends at the right margin. Without a
        // slot, that space stays empty.
        Spacer(Modifier.weight(1f))
        // The slot runs with this row's RowScope as receiver, so it can use Row modifiers such as
        // weight.
        right?.invoke(this)
    }
}

@Composable
fun ClockText(value: String, modifier: Modifier = Modifier) {
    Text(
        text = value,
        modifier = modifier,
        color = SignageColors.textHi,
        fontFamily = monoFamily,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}
