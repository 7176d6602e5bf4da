/*
 * Draws a compact status badge. StatusTone pairs a solid and a dim colour from SignageColors.
 * StatusPill fills the pill with the dim colour and paints the leading dot in the solid one, with
 * the label set in the monospace family.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.monoFamily

/** The signal a status pill reports; each tone has its solid and its dim palette colour. */
enum class StatusTone(val color: Color, val dim: Color) {
    Live(SignageColors.live, SignageColors.liveDim),
    Warn(SignageColors.warn, SignageColors.warnDim),
    Offline(SignageColors.offline, SignageColors.offlineDim),
}

/** A small rounded pill: a dot in the tone's colour beside [text], on the tone's dim tint. */
@Composable
fun StatusPill(text: String, tone: StatusTone, modifier: Modifier = Modifier) {
    // The 999.dp radius is far more than half the pill's height, so Compose clamps the corners and
    // the ends come out fully round. Clip comes before background so the tint follows the rounded
    // shape. Padding comes after both so the tint reaches the pill's edges.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(tone.dim)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 8.dp box is clipped to a circle before it is filled, so the dot draws round in the
        // tone's solid colour.
        Box(Modifier.size(8.dp).clip(CircleShape).background(tone.color))
        Text(
            text = text,
            color = SignageColors.textHi,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = monoFamily,
        )
    }
}
