/*
 * Draws remote-control key hints for a TV screen: RemoteKey renders a short label as a rounded,
 * bordered key cap, and RemoteHint sets one of those caps beside a dimmer description of its
 * action. Both take colours from SignageColors, the monospace monoFamily, and type sizes from the
 * TV Material3 theme.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.monoFamily

/** A single remote-control key cap, rendered like a small hardware button. */
@Composable
fun RemoteKey(label: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows the 8dp corners, and padding comes last so
    // the 10dp inset sits inside the border; height is fixed, while a 36dp minimum width keeps
    // short labels key-shaped and lets longer ones widen.
    Box(
        modifier = modifier
            .height(32.dp)
            .defaultMinSize(minWidth = 36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(SignageColors.surfaceCardHi)
            .border(1.dp, SignageColors.surfaceLine, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The explicit font family, weight and colour take precedence over the same values in
        // labelMedium.
        Text(
            text = label,
            color = SignageColors.textHi,
            fontFamily = monoFamily,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Key cap + description of what it does. */
@Composable
fun RemoteHint(key: String, action: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The caller's modifier shapes only the row, so the key cap keeps its own default sizing.
        RemoteKey(key)
        // textLow keeps the description visually below the key label, which uses textHi.
        Text(
            text = action,
            color = SignageColors.textLow,
            fontFamily = monoFamily,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
