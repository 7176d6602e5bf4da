/*
 * Draws the app mark: a rounded blue square holding a lowercase letter, optionally followed by the
 * wordmark text in the theme's titleMedium style. The caller's modifier applies to the outer row.
 * The 12 dp spacing appears between the badge and the wordmark only when the wordmark is shown.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.theme.SignageColors

@Composable
fun Logo(modifier: Modifier = Modifier, showWordmark: Boolean = true) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The badge has a fixed size of 40 dp, and clipping before the background makes the fill
        // follow the 12 dp rounded corners.
        Box(
            modifier=Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(SignageColors.accentBlue),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "s",
                color = SignageColors.textHi,
                fontSize = 22.sp,
                fontWeight= FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
        }
        // Passing false leaves only the badge in the row, so no spacing is added.
        if (showWordmark) {
            Text(
                text = "smart-signage",
                color = SignageColors.textHi,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
