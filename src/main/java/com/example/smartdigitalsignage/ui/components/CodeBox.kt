/*
 * Renders a code as a horizontal row of equal-sized character boxes for a TV screen. CodeRow turns
 * each string in its list into one CodeCell, treating hyphen or em dash entries as separators, and
 * passes one set of sizes to every cell so they line up.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing

// A single cell of a code row: a boxed character, or a narrower dash when used as a separator
@Composable
fun CodeCell(
    char: String,
    modifier: Modifier = Modifier,
    isSeparator: Boolean = false,
    width: Dp = 88.dp,
    height: Dp = 96.dp,
    fontSize: TextUnit = 48.sp,
    separatorWidth: Dp = 40.dp
) {
    // A separator ignores char and always draws an em dash, at three quarters of the cell font
    // size (48.sp gives 36.sp). It keeps the cell height so the row stays vertically even.
    if (isSeparator) {
        Box(
            modifier = modifier.width(separatorWidth).height(height),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "—",
                color = SignageColors.textLow,
                fontSize = (fontSize.value * 0.75f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    } else {
        // The clip comes before the background so the fill follows the rounded corners, and the
        // border uses the same shape to match that outline.
        Box(
            modifier = modifier
                .size(width, height)
                .clip(RoundedCornerShape(Spacing.cardCorner))
                .background(SignageColors.surfaceCard)
                .border(2.dp, SignageColors.surfaceLine, RoundedCornerShape(Spacing.cardCorner)),
            contentAlignment = Alignment.Center
        ) {
            // The string is shown whole, so an entry of several characters sits inside a single
            // box.
            Text(
                text = char,
                color = SignageColors.textHi,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Each list element becomes one cell, so callers split the code beforehand. An empty list draws an
 * empty Row.
 */
@Composable
fun CodeRow(
    parts: List<String>,
    modifier: Modifier = Modifier,
    cellWidth: Dp = 88.dp,
    cellHeight: Dp = 96.dp,
    cellFontSize: TextUnit = 48.sp,
    separatorWidth: Dp = 40.dp,
    gap: Dp = 12.dp
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(gap)
    ) {
        // Only an exact "-" or "—" counts as a separator, and the gap is applied on both sides of
        // separators too.
        parts.forEach { part ->
            CodeCell(
                char = part,
                isSeparator = part == "-" || part == "—",
                width = cellWidth,
                height = cellHeight,
                fontSize = cellFontSize,
                separatorWidth = separatorWidth
            )
        }
    }
}
