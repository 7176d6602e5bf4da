package com.example.smartdigitalsignage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing
import com.example.smartdigitalsignage.ui.theme.monoFamily

/**
 * WebView-backed "Link" playback target.
 *
 * Shows a loading pill while the page loads and an error overlay with a
 * Retry button when the main frame fails to load.
 *
 * @param url         target URL
 * @param zoom        page zoom as a fraction (1.0 = 100%), applied via a CSS
 *                    transform after each page load
 */
@Composable
fun LinkScreen(
    url: String,
    zoom: Double = 1.0,
    modifier: Modifier = Modifier,
) {
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Held in state so the dispose block and the Retry action can reach the view the factory
    // created.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // The client below outlives recompositions, so it reads the latest zoom through this state.
    val currentZoom by rememberUpdatedState(zoom)

    // Tear the WebView down when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Order matters: loading stops first, the view is detached from its parent, and only
            // then destroyed, since a destroyed WebView must not stay attached to the hierarchy.
            webView?.let { view ->
                view.stopLoading()
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        AndroidView(
            factory = { ctx ->
                val view = buildWebView(ctx)
                webView = view
                view.webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, loadedUrl: String?, favicon: Bitmap?) {
                        loading = true
                        // A new load clears any earlier error, which hides the overlay as soon as
                        // a retry or navigation begins.
                        errorMessage = null
                    }

                    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                        loading = false
                        // Runs after every load, including reloads and link navigations, so each
                        // new document gets the current zoom re-applied.
                        view?.evaluateJavascript(applyZoomJs(currentZoom), null)
                    }

                    // Only main-frame failures are reported; subresource
                    // errors don't tear down a working page.
                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?,
                    ) {
                        // A null request counts as not main-frame, so such errors are ignored and
                        // the loading pill stays until onPageFinished.
                        if (request?.isForMainFrame == true) {
                            loading = false
                            // Falls back to a fixed text when the error or its description is
                            // null, so the overlay always has a message.
                            errorMessage = error?.description?.toString() ?: "Failed to load page"
                        }
                    }
                }
                view.loadUrl(url)
                view
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                // A new URL triggers a fresh load; otherwise just re-apply the zoom.
                if (view.url != url) {
                    view.loadUrl(url)
                } else {
                    // Same URL means only zoom (or another parameter) changed, so the transform is
                    // re-applied in place instead of reloading. view.url can differ from url after
                    // a redirect, in which case every recomposition starts a fresh load.
                    view.evaluateJavascript(applyZoomJs(zoom), null)
                }
            },
        )

        // Error takes priority over loading: while the overlay shows, the pill is hidden even if
        // loading is true.
        if (errorMessage != null) {
            LinkErrorOverlay(
                url = url,
                message = errorMessage!!,
                onRetry = {
                    errorMessage = null
                    loading = true
                    webView?.reload()
                },
            )
        } else {
            if (loading) {
                LinkLoadingPill(
                    url = url,
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        }
    }
}

/**
 * Configures a WebView with the settings we need for digital-signage display.
 * - Wide viewport support so sites that target desktop render at full width
 * - Mixed content in compatibility mode
 * - No zoom controls
 */
private fun buildWebView(ctx: Context): WebView =
    WebView(ctx).apply {
        // White matches the Box background behind it, so nothing flashes through before the first
        // paint.
        setBackgroundColor(android.graphics.Color.WHITE)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.useWideViewPort = true
        // Together with useWideViewPort, pages without a viewport meta are laid out wide and
        // fitted to the screen width.
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Lets an https page load some http subresources, following WebView's compatibility rules,
        // instead of blocking all of them.
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }

/**
 * JS injected after each page finishes: ensures a viewport meta exists and
 * scales the body by [zoom] with a CSS transform (or clears the transform
 * when the zoom is 1). Wrapped in try/catch so a hostile page can't break it.
 */
private fun applyZoomJs(zoom: Double): String {
    // Truncate to six decimal places.
    val scale = (zoom * 1_000_000).toLong() / 1_000_000.0
    // The scale is inlined into the script as a number literal, e.g. zoom 1.25 gives "var s =
    // 1.25;". Body width becomes 100/s vw (80vw at 1.25), so after scaling it fills exactly the
    // viewport width.
    return """
      (function() {
         try {
            if (!document.querySelector('meta[name="viewport"]')) {
               var m = document.createElement('meta');
               m.name = 'viewport';
               m.content = 'width=1280, initial-scale=1';
               document.head.appendChild(m);
            }
            var s = $scale;
            var body = document.body;
            var html = document.documentElement;
            if (!body) return;
            if (Math.abs(s - 1) < 0.001) {
               body.style.transform = '';
               body.style.transformOrigin = '';
               body.style.width = '';
               body.style.minHeight = '';
               if (html) html.style.overflowX = '';
               return;
            }
            body.style.transformOrigin = '0 0';
            body.style.transform = 'scale(' + s + ')';
            body.style.width = (100 / s) + 'vw';
            body.style.minHeight = (100 / s) + 'vh';
            if (html) html.style.overflowX = 'hidden';
         } catch (e) {}
      })();
   """.trimIndent()
}

/**
 * Shown in the top-right corner while the page is loading, so the user sees
 * that something is happening instead of a blank white surface.
 */
@Composable
private fun LinkLoadingPill(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .padding(Spacing.md)
            .background(SignageColors.surfaceCardHi.copy(alpha = 0.85f), CircleShape)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
    ) {
        Text(
            text = "Loading · ${url.take(48)}${if (url.length > 48) "…" else ""}",
            style = MaterialTheme.typography.labelMedium.copy(
                color = SignageColors.textHi,
                fontFamily = monoFamily,
            ),
        )
    }
}

/**
 * Error UI shown over the WebView when [LinkScreen] can't load.
 */
@Composable
private fun LinkErrorOverlay(
    url: String,
    message: String,
    onRetry: () -> Unit,
) {
    // Auto-focus RETRY when the overlay appears so a D-pad user can act
    // on it immediately.
    val retryFocus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once each time the overlay enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // runCatching swallows the failure when the requester isn't
        // attached to a focusable yet.
        runCatching { retryFocus.requestFocus() }
    }

    // Fills the whole Box above the AndroidView, so the page stays covered while the error shows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Dark scrim over the WebView.
            .background(SignageColors.surfaceBase.copy(alpha = 0.94f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Spacing.screenMarginH),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(
                text = "Can't load this link",
                style = MaterialTheme.typography.headlineMedium.copy(color = SignageColors.textHi),
            )
            Text(
                text = url,
                style = MaterialTheme.typography.labelLarge.copy(
                    color = SignageColors.textMid,
                    fontFamily = monoFamily,
                ),
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = SignageColors.textMid,
                ),
            )
            Spacer(Modifier.height(Spacing.lg))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The focus requester is attached here; the LaunchedEffect above moves focus to
                // this button.
                ErrorActionButton(
                    label = "Retry",
                    primary = true,
                    onClick = onRetry,
                    modifier = Modifier.focusRequester(retryFocus),
                )
            }
            Text(
                text = "Press BACK on the remote to return to the home screen",
                modifier = Modifier.padding(top = Spacing.sm),
                style = MaterialTheme.typography.labelSmall.copy(
                    color = SignageColors.textLow,
                    fontFamily = monoFamily,
                ),
            )
        }
    }
}

@Composable
private fun ErrorActionButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hand-built D-pad focusable button: focus swaps the background and
    // switches the border to a thicker accent ring.
    val interaction = remember { MutableInteractionSource() }
    // Focus state comes from the same interaction source passed to focusable, so background and
    // ring follow D-pad focus.
    val isFocused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(Spacing.cardCorner)
    val baseBg = if (primary) SignageColors.accentBlue else SignageColors.surfaceCardHi
    // For the primary button the background stays accentBlue whether focused or not; only the
    // border width and color signal focus.
    val focusBg = if (primary) SignageColors.accentBlue else SignageColors.surfaceCard
    val ringColor = SignageColors.accentBlue
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (isFocused) focusBg else baseBg)
            .border(
                width = if (isFocused) Spacing.focusRing else 1.dp,
                color = if (isFocused) ringColor else SignageColors.surfaceLine,
                shape = shape,
            )
            .clickable(interactionSource = interaction, onClick = onClick, indication = null)
            .focusable(interactionSource = interaction)
            .padding(horizontal = Spacing.xl, vertical = Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge.copy(color = SignageColors.textHi),
        )
    }
}
