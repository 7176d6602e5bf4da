/*
 * Shows the design library from ScreensViewModel's state. While idle or loading, on error, or with
 * no designs, it shows a centred message; once loaded, it shows a four-column grid of thumbnail
 * tiles with any assignment error above them. OK on a tile starts the assignment in the view model
 * and tells the caller in the same step, without waiting for the server's answer. A hint row at
 * the bottom lists the remote keys.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.smartdigitalsignage.data.network.TvScreenItem
import com.example.smartdigitalsignage.ui.components.FocusableTile
import com.example.smartdigitalsignage.ui.components.LiveClock
import com.example.smartdigitalsignage.ui.components.RemoteHint
import com.example.smartdigitalsignage.ui.components.TopBar
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing

/**
 * The library: the server's designs as tiles that the D-pad moves between. OK on a tile assigns
 * that design to this TV and hands its id to [onSetAsScreenDesign]. The list is loaded again each
 * time the library is shown.
 */
@Composable
fun HomeScreen(
    onSetAsScreenDesign: (String) -> Unit,
    viewModel: ScreensViewModel = viewModel(),
) {
    // collectAsState recomposes this screen on each new state, switching between the message, the
    // grid and the error line.
    val state by viewModel.state.collectAsState()
    // Each showing of the library loads the list again, unless a load is already under way (as
    // on the first showing, where the view model has just started its own).
    LaunchedEffect(viewModel) { if (viewModel.state.value != ScreensUiState.Loading) viewModel.refresh() }
    Column(modifier = Modifier.fillMaxSize().background(SignageColors.surfaceBase)) {
        TopBar(breadcrumb = "Library", right = { LiveClock() })
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = Spacing.screenMarginHMin)) {
            // Binding s lets the branches smart-cast to Error and Loaded. Idle shares the loading
            // message, so the area is never blank before the first load begins.
            when (val s = state) {
                ScreensUiState.Idle, ScreensUiState.Loading -> LibraryMessage("Loading designs…")
                is ScreensUiState.Error -> LibraryMessage("Couldn't load the library · ${s.message}")
                is ScreensUiState.Loaded -> if (s.items.isEmpty()) {
                    LibraryMessage("No designs yet · create one in the web app")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                        // A failed assignment leaves the grid in place and adds its message above
                        // it.
                        s.assignError?.let {
                            Text(text = it, color = SignageColors.warn, style = MaterialTheme.typography.bodyLarge)
                        }
                        // The caller is told before the PUT is answered, so a failure can show
                        // only later, through assignError.
                        DesignGrid(s, onSelect = { id ->
                            viewModel.assignToThisDevice(id)
                            onSetAsScreenDesign(id)
                        })
                    }
                }
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = Spacing.screenMarginHMin, vertical = Spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xl),
        ) {
            RemoteHint("◀ ▲ ▼ ▶", "move")
            RemoteHint("OK", "set as screen design")
            RemoteHint("CH ±", "switch tab")
        }
    }
}

/**
 * Lays the items out four to a row, keyed by design id, so a reload with the same ids keeps each
 * tile's composition. Only the first tile carries the FocusRequester.
 */
@Composable
private fun DesignGrid(state: ScreensUiState.Loaded, onSelect: (String) -> Unit) {
    val first = remember { FocusRequester() }
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        contentPadding = PaddingValues(vertical = Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        itemsIndexed(state.items, key = { _, item -> item.id }) { index, item ->
            // Focus starts on the first tile so the D-pad has somewhere to move from. The grid
            // composes its items after this composition, so the request is made from the item.
            if (index == 0) LaunchedEffect(item.id) { runCatching { first.requestFocus() } }
            // Only the tile whose id matches the view model's assigning value gets the
            // "assigning…" label.
            DesignTile(
                item = item,
                assigning = state.assigning == item.id,
                onSelect = { onSelect(item.id) },
                modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
            )
        }
    }
}

/**
 * OK is DirectionCenter or Enter. Both the down and up events of those keys are reported as
 * handled, but onSelect runs only on the up event, so once per press. Every other key returns
 * false, so D-pad moves still reach focus handling.
 */
@Composable
private fun DesignTile(item: TvScreenItem, assigning: Boolean, onSelect: () -> Unit, modifier: Modifier) {
    FocusableTile(
        modifier = modifier.onKeyEvent {
            val ok = it.key == Key.DirectionCenter || it.key == Key.Enter
            if (ok && it.type == KeyEventType.KeyUp) onSelect()
            ok
        },
    ) { focused ->
        Column {
            // The 16:9 ratio fixes each tile's height before any image arrives, so rows stay even.
            // The card-coloured background shows whenever there is no image to draw, as with a
            // null URL.
            AsyncImage(
                model = item.thumbnailUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(SignageColors.surfaceCardHi),
            )
            // The text colour follows the focused flag that FocusableTile passes to its content.
            Text(
                text = if (assigning) "${item.name} · assigning…" else item.name,
                color = if (focused) SignageColors.textHi else SignageColors.textMid,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(Spacing.md),
            )
        }
    }
}

/**
 * Centres one message in the area the grid would fill, for the loading, error and empty states.
 */
@Composable
private fun LibraryMessage(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = SignageColors.textMid, style = MaterialTheme.typography.headlineMedium)
    }
}
