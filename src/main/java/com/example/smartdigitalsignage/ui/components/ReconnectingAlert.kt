/*
 * Draws a rounded dark banner that tells the viewer the connection is being re-established, with a
 * ring badge beside a fixed headline and an optional second line.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

/** Connection-lost banner: a warning-coloured ring around an "!" next to the status text. */
@Composable
fun ReconnectingAlert(
    modifier: Modifier = Modifier,
    /** Optional secondary line, shown in the mono font. */
    detail: String? = null,
) {
    // Modifier order matters here. The caller's modifier applies first, so it sizes and places the
    // whole banner. Clip comes before background so the dark fill follows the 16dp corners.
    // Padding comes last, so it insets the content inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF0B0F1A))
            .border(1.dp, SignageColors.surfaceLine, RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 28dp ring: a 2dp warning stroke with no fill. Its size stays the same whatever
        // the text height, and the Row centres it against the text column.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .border(2.dp, SignageColors.warn, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("!", color = SignageColors.warn, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text("Reconnecting…", color = SignageColors.textHi, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // With a null detail the column holds only the headline, so the banner is one text
            // line tall.
            if (detail != null) {
                Text(detail, color = SignageColors.textLow, fontSize = 14.sp, fontFamily = monoFamily)
            }
        }
    }
}
