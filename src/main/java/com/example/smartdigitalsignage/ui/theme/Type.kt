package com.example.smartdigitalsignage.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.tv.material3.Typography

/** The monospace family for codes, clocks, key caps and other technical labels. */
val monoFamily: FontFamily = FontFamily.Monospace

/** The theme's type scale: Material's default scale, remembered across recompositions. */
@Composable
fun rememberSignageTypography(): Typography = remember { Typography() }
