/*
 * Draws a scene edge to edge with a small pill-shaped status badge layered over its top-end
 * corner. LivePreviewScreen stacks SceneRenderer and ModeBadge in one Box. ModeBadge takes a
 * single live flag that decides both its colour and its label.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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

import com.example.smartdigitalsignage.data.scene.Scene
import com.example.smartdigitalsignage.ui.render.SceneRenderer
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.monoFamily

/**
 * Full-screen preview of a scene, with no chrome. A LIVE/PREVIEW badge sits in the top-end corner,
 * coloured with the signal palette.
 */
@Composable
fun LivePreviewScreen(scene: Scene, modifier: Modifier = Modifier) {
  // A Box draws its children in order, so SceneRenderer must come first to keep the badge on top.
  // The surfaceBase background sits behind the scene. This screen always passes live = true, so
  // its badge reads LIVE.
  Box(
    modifier = modifier.fillMaxSize().background(SignageColors.surfaceBase),
    contentAlignment = Alignment.TopStart,
  ) {
    // Full bleed scene.
    SceneRenderer(scene = scene, modifier = Modifier.fillMaxSize())
    // Corner badge.
    ModeBadge(live = true, modifier = Modifier.align(Alignment.TopEnd).padding(20.dp))
  }
}

/**
 * The caller's modifier is applied before clip and background. Here that puts the 20dp padding
 * outside the pill, offsetting it from the corner instead of enlarging it.
 */
@Composable
private fun ModeBadge(live: Boolean, modifier: Modifier = Modifier) {
  // One colour drives both the dot and the label, so they always match.
  val fg = if (live) SignageColors.live else SignageColors.textHi
  // A 999dp corner radius is more than half the pill's height, so both ends render fully round.
  // The 55% black backing keeps the label readable over any scene.
  Row(
    modifier =
      modifier
        .clip(RoundedCornerShape(999.dp))
        .background(Color.Black.copy(alpha = 0.55f))
        .padding(horizontal = 14.dp, vertical = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Static status dot.
    Box(Modifier.size(8.dp).clip(CircleShape).background(fg))
    // The monospaced font with 3sp tracking gives the short uppercase label a fixed, spaced-out
    // look.
    Text(
      text = if (live) "LIVE" else "PREVIEW",
      color = fg,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      fontFamily = monoFamily,
      letterSpacing = 3.sp,
    )
  }
}
