/*
 * Holds two shared composable lambdas for the pairing screen. One shows the live clock inside a
 * row. The other lays out a headline that scales with the width of the enclosing box, with its
 * second phrase in the accent colour.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.example.smartdigitalsignage.ui.components.LiveClock
import com.example.smartdigitalsignage.ui.theme.SignageColors

internal object ComposableSingletonsPairScreen {
  val liveClock: @Composable (RowScope.() -> Unit) = {
      LiveClock()
  }

  /**
   * For example, a maxWidth of 500dp gives 30f, so the text is 30sp with a 33.6sp line height. A
   * 300dp width gives 18f, which is raised to 24f, and 800dp gives 48f, which is capped at 36f.
   */
  val scaledHeadline: @Composable (BoxWithConstraintsScope.() -> Unit) = {
      // Headline size follows the available width, clamped to a readable range.
      val fontSize: Float = (0.06f * maxWidth.value).coerceIn(24f, 36f)
      val accent = SpanStyle(color = SignageColors.accentBlue)
      val headline: AnnotatedString = buildAnnotatedString {
        append("Pair this TV ")
        // pushStyle returns the stack index, and popping it in finally keeps the accent limited to
        // the second phrase.
        val index = pushStyle(accent)
        try {
          append("in three steps.")
        } finally {
          pop(index)
        }
      }
      Text(modifier = Modifier.fillMaxWidth(), text = headline, color = SignageColors.textHi, fontSize = fontSize.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp, lineHeight = (fontSize * 1.12f).sp)
  }
}
