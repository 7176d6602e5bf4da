/*
 * Draws a full-screen cafe menu board: a gradient background, then a column with a brand line, a
 * title, a header line, an accent bar and one name/price row per item, plus an optional footer. In
 * the wide layout it also draws a glowing panel at the right, which may carry a live status pill.
 * One compact flag switches every size, padding and spacing to a smaller set and drops both the
 * footer and the panel. Nothing is stored or changed. All text comes from parameters, and
 * SampleMenuItems is the default item list.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
 * Default for items. MenuItem takes the name and then the price, both as strings, so prices render
 * exactly as written, such as "3.50".
 */
val SampleMenuItems =
    listOf(
        MenuItem("Espresso", "3.50"),
        MenuItem("Cortado", "4.00"),
        MenuItem("Flat white", "4.50"),
        MenuItem("Cappuccino", "4.50"),
        MenuItem("Pour over", "5.00"),
    )

/**
 * Cafe digital menu board in the warm coffee palette. Pure view — every string is a parameter, defaulting to
 * the sample when absent.
 */
@Composable
fun CoffeeMenuRender(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    header: String = "Updated · 09:33",
    showFooter: Boolean = true,
    footerText: String = "— roasted weekly · ask the barista",
    showLivePill: Boolean = true,
    livePillText: String = "Live · pushed 8s ago",
    items: List<MenuItem> = SampleMenuItems,
) {
    // The outer Box lets the panel below overlay the column instead of stacking under it. The
    // gradient fills whatever size the caller's modifier gives.
    Box(modifier = modifier.background(Brush.linearGradient(listOf(SignageColors.coffeeMid, SignageColors.coffeeDeep)))) {
        // The wide padding is a fixed 72.dp, while the compact padding comes from the theme's
        // Spacing.xl.
        Column(
            modifier = Modifier.fillMaxSize().padding(if (compact) Spacing.xl else 72.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) Spacing.sm else Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "CITY ROAST",
                color = SignageColors.coffeeAccent,
                fontSize = if (compact) 14.sp else 22.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = monoFamily,
                letterSpacing = 4.sp,
            )
            Text(
                "Today's menu",
                color = SignageColors.textHi,
                fontSize = if (compact) 36.sp else 96.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1).sp,
                lineHeight = if (compact) 40.sp else 100.sp,
            )
            Text(
                header,
                color = SignageColors.textLow,
                fontSize = if (compact) 12.sp else 20.sp,
                fontFamily = monoFamily,
                letterSpacing = 3.sp,
            )
            // Spacers add to the column's spacedBy gap, so the space above the accent bar is that
            // gap plus 8 or 14 dp.
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            // The bar is 64x3 or 120x6 dp. Its 99.dp corner radius exceeds half the height, so
            // both ends come out fully round.
            Box(
                Modifier
                    .width(if (compact) 64.dp else 120.dp)
                    .height(if (compact) 3.dp else 6.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(SignageColors.coffeeAccent),
            )
            Spacer(Modifier.height(if (compact) 6.dp else 24.dp))
            // An empty list renders no rows. Rows keep list order, and duplicate items each get
            // their own row.
            items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().padding(end = if (compact) 0.dp else 540.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // SpaceBetween pins the name to the left and the price to the row's right end.
                    Text(item.name, color = SignageColors.textHi, fontSize = if (compact) 22.sp else 42.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        item.price,
                        color = SignageColors.coffeeAccent,
                        fontSize = if (compact) 22.sp else 42.sp,
                        fontFamily = monoFamily,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The footer needs showFooter to be true and the layout to be wide. The weighted
            // spacer takes the leftover height to push the footer to the bottom, and it shrinks to
            // zero if the rows fill the column.
            if (showFooter && !compact) {
                Spacer(Modifier.weight(1f))
                Text(footerText, color = SignageColors.textLow, fontFamily = monoFamily, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The compact layout omits the panel, and with it the pill, whatever showLivePill is set
        // to.
        if (!compact) {
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 96.dp)
                    .width(440.dp)
                    .height(620.dp)
                    .clip(RoundedCornerShape(36.dp))
                    .background(
                        Brush.radialGradient(
                            listOf(
                                SignageColors.coffeeHi.copy(alpha = 0.85f),
                                SignageColors.coffeeMid.copy(alpha = 0.45f),
                                Color.Transparent,
                            ),
                        ),
                    ),
                contentAlignment = Alignment.BottomStart,
            ) {
                // The panel's BottomStart alignment places the pill in its lower-left corner,
                // inset by 20.dp. The inner TopStart only positions content inside that padded
                // box.
                if (showLivePill) {
                    Box(Modifier.padding(20.dp), contentAlignment = Alignment.TopStart) {
                        StatusPill(livePillText, StatusTone.Live)
                    }
                }
            }
        }
    }
}
