/*
 * Shows the assigned design's thumbnail, scaled to fit over the base surface colour, and otherwise
 * a centred two-line message. The failure flag is remembered per URL. A new URL gets a fresh
 * attempt, while a URL that has failed keeps the fallback for as long as it stays the same.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing

/**
 * The assigned design's thumbnail, full screen. With no thumbnail, or one that fails to load,
 * [EmptyDesignFallback] shows instead.
 */
@Composable
fun SelectedDesignScreen(thumbnailUrl: String?, modifier: Modifier = Modifier) {
    var failed by remember(thumbnailUrl) { mutableStateOf(false) }
    Box(modifier = modifier.fillMaxSize().background(SignageColors.surfaceBase)) {
        if (thumbnailUrl == null || failed) {
            EmptyDesignFallback()
        } else {
            // onError sets the flag, and the next composition swaps in the fallback.
            // ContentScale.Fit keeps the whole design visible, with the base colour around it when
            // its aspect ratio differs from the screen's.
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                onError = { failed = true },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** The plain message shown when there is no design to show. */
@Composable
fun EmptyDesignFallback(modifier: Modifier = Modifier) {
    // The message fills and centres in whatever space it is given, inside SelectedDesignScreen's
    // box or on its own.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(
                text = "No design to show",
                color = SignageColors.textHi,
                style = MaterialTheme.typography.headlineMedium,
            )
            // MENU is the key that opens the library.
            Text(
                text = "Press MENU to pick one from the library.",
                color = SignageColors.textLow,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
