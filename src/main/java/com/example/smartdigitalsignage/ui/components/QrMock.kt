/*
 * Draws a decorative QR-like square on a white rounded card, centred in whatever space the
 * modifier gives it. Three nested-square finder markers go in the top-left, top-right and
 * bottom-left corners. Every other cell is filled or left blank by a fixed-seed number generator
 * rather than by any encoded data, so each draw produces the same pattern.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

@Composable
fun QrMock(
    modifier: Modifier = Modifier,
    modules: Int = 33
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The cell pitch comes from the shorter side, so the grid stays square and fits. For
            // example, 330px with 33 modules gives a 10px cell, a 1.2px gap and an 8.8px module.
            val side = size.minDimension / modules.toFloat()
            val gap = side * 0.12f
            val module = side - gap
            val r = module * 0.35f
            val total = side * modules
            // These offsets centre the grid along the longer axis. For example, a width of 400
            // with a total of 330 gives ox = 35.
            val ox = (size.width - total) / 2f
            val oy = (size.height - total) / 2f

            // Each marker covers 7×7 cells: a black 7-cell square, then a white 5-cell square
            // inset by one cell, then a black 3-cell square inset by two. The corner radii shrink
            // with each layer.
            fun DrawScope.finder(col: Int, row: Int) {
                val x = ox + col * side
                val y = oy + row * side
                val f = side * 7
                drawRoundRect(
                    color = Color.Black,
                    topLeft = Offset(x, y),
                    size = androidx.compose.ui.geometry.Size(f, f),
                    cornerRadius = CornerRadius(side * 1.6f, side * 1.6f)
                )
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(x + side, y + side),
                    size = androidx.compose.ui.geometry.Size(side * 5, side * 5),
                    cornerRadius = CornerRadius(side * 1.6f * 0.7f, side * 1.6f * 0.7f)
                )
                drawRoundRect(
                    color = Color.Black,
                    topLeft = Offset(x + side * 2, y + side * 2),
                    size = androidx.compose.ui.geometry.Size(side * 3, side * 3),
                    cornerRadius = CornerRadius(side * 1.6f * 0.45f, side * 1.6f * 0.45f)
                )
            }

            finder(0, 0)
            // The column is modules - 7 so the marker ends on the last column. This assumes
            // modules is at least 7.
            finder(modules - 7, 0)
            finder(0, modules - 7)

            // Fixed-seed linear congruential generator, so the pattern is the same on every draw
            var seed = 0xC0FFEE
            fun rand(): Int {
                // The multiply is done in Long and then truncated to Int. Masking off the sign bit
                // keeps the seed non-negative.
                seed = (seed * 1103515245L + 12345L).toInt() and 0x7fffffff
                return seed
            }
            for (row in 0 until modules) {
                for (col in 0 until modules) {
                    // This skips an 8×8 block in each marked corner: the 7 marker cells plus one
                    // blank separator row and column.
                    val inFinder =
                        (row < 8 && col < 8) ||
                        (row < 8 && col >= modules - 8) ||
                        (row >= modules - 8 && col < 8)
                    if (inFinder) continue
                    // Bit 8 of each value decides the fill. Finder cells consume no values, so the
                    // loop order fixes the pattern.
                    if (((rand() shr 8) and 1) == 1) {
                        // The module is inset by half the gap on each side so it sits centred in
                        // its cell.
                        drawRoundRect(
                            color = Color.Black,
                            topLeft = Offset(ox + col * side + gap / 2f, oy + row * side + gap / 2f),
                            size = androidx.compose.ui.geometry.Size(module, module),
                            cornerRadius = CornerRadius(r, r)
                        )
                    }
                }
            }
        }
    }
}
