/*
 * Renders the device pairing screen and keeps it in step with a PairingViewModel. The view model's
 * state flow is collected into one state value, which picks the pair code cells, the status line
 * and whether to hand off through onPaired. The layout is a top bar above a two-column row:
 * instructions, a width-fitted code row and a status row on the left, and a fixed-width QR card on
 * the right. Private helpers turn the state into code cell strings, map each state to a status
 * line and draw the numbered steps. The retry button in the failed state calls the view model's
 * start, so recovery runs back through the same state flow.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.smartdigitalsignage.ui.components.CodeRow
import com.example.smartdigitalsignage.ui.components.QrMock
import com.example.smartdigitalsignage.ui.components.TopBar
import com.example.smartdigitalsignage.ui.pair.PairingUiState
import com.example.smartdigitalsignage.ui.pair.PairingViewModel
import com.example.smartdigitalsignage.ui.theme.SignageColors
import com.example.smartdigitalsignage.ui.theme.Spacing
import com.example.smartdigitalsignage.ui.theme.monoFamily

/**
 * Pairing screen: shows the pairing steps, the pair code, the pairing status and a QR card.
 * Calls [onPaired] once the device reports it is paired.
 */
@Composable
fun PairScreen(
    modifier: Modifier = Modifier,
    onPaired: () -> Unit = {},
    viewModel: PairingViewModel = viewModel(),
) {
    // collectAsState subscribes to the view model's state flow while the screen is composed; each
    // new value recomposes the screen, and the code row, status row and hand-off all read from
    // this one value.
    val state by viewModel.state.collectAsState()

    // The effect is keyed on state, so it is cancelled and relaunched on each state change and not
    // on other recompositions; onPaired runs when a new state equal to Paired arrives.
    LaunchedEffect(state) {
        if (state is PairingUiState.Paired) onPaired()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0.00f to SignageColors.surfaceBase,
                    1.00f to Color(0xFF030510),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(
                breadcrumb = "Player · setup",
                right = {},
            )
            Spacer(Modifier.height(Spacing.sm))

            // The left column has weight 1, so it gets the width left over after the QR card and
            // the xl gap.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = Spacing.screenMarginHMin)
                    .padding(bottom = Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xl),
            ) {
                // Left: pair copy + code + status
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                    horizontalAlignment = Alignment.Start,
                ) {
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "Pair your\nDisplay TV",
                            color = SignageColors.textHi,
                            style = MaterialTheme.typography.displayLarge,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-0.4).sp,
                        )
                    }
                    // Caps the step list at 560dp so lines stay short on wide screens; it can
                    // still be narrower when the left column is.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 560.dp),
                        verticalArrangement = Arrangement.spacedBy(Spacing.md),
                    ) {
                        PairStep(number = 1, emphasised = true,
                            title = buildAnnotatedString {
                                append("Sign in on your phone or laptop.")
                            },
                            subtitle = buildAnnotatedString {
                                withStyle(SpanStyle(color = SignageColors.textHi, fontWeight = FontWeight.SemiBold)) {
                                    append("pair-portal.example")
                                }
                                append(" — free up to 1 TV.")
                            },
                        )
                        PairStep(number = 2, emphasised = false,
                            title = buildAnnotatedString { append("Scan the QR · or type the code.") },
                            subtitle = buildAnnotatedString {
                                append("Settings → Devices → ")
                                val boldSpan = SpanStyle(color = SignageColors.textHi, fontWeight = FontWeight.SemiBold)
                                // pushStyle and pop bracket the span by hand, the same as
                                // withStyle above: only "Pair new TV" is bold, and the final
                                // period is not.
                                pushStyle(boldSpan); append("Pair new TV"); pop()
                                append(".")
                            },
                        )
                        PairStep(number = 3, emphasised = false,
                            title = buildAnnotatedString { append("Pick a channel. We'll show it here.") },
                            subtitle = buildAnnotatedString { append("No re-pairing needed — switch channels any time from the web app.") },
                        )
                    }

                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // maxWidth is the left column's width; .value gives the plain float in dp
                        // so the arithmetic below works in dp units.
                        val targetTotal = maxWidth.value
                        // Fit 8 code cells plus the separator into the available width
                        val gapDp = 6f
                        val sepRatio = 0.45f
                        // Solves 8·cell + 0.45·cell + 8·gap = width for the cell size, then clamps
                        // it to 34–56dp. For example, a width of 500 gives (500 − 48) / 8.45 ≈
                        // 53.5dp cells. Below about 335dp of width the cells stop shrinking at 34,
                        // and above about 521dp they stop growing at 56.
                        val cellRaw = ((targetTotal - gapDp * 8) / (8 + sepRatio))
                            .coerceIn(34f, 56f)
                        // Font size is half the cell, clamped to 18–28sp, and the separator is
                        // 0.45 of a cell: a 53.5dp cell gives about 26.7sp text and a 24dp
                        // separator, while a 34dp cell gives 17sp, which is raised to 18sp.
                        CodeRow(
                            parts = state.codeParts(),
                            cellWidth = cellRaw.dp,
                            cellHeight = cellRaw.dp,
                            cellFontSize = (cellRaw * 0.50f).coerceIn(18f, 28f).sp,
                            separatorWidth = (cellRaw * sepRatio).dp,
                            gap = gapDp.dp,
                        )
                    }

                    // The retry action is passed as a bound reference to start, so the status row
                    // needs no access to the view model.
                    PairingStatusRow(state = state, onRetry = viewModel::start)
                }

                // Right: QR card
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(SignageColors.surfaceCard)
                        .border(1.dp, SignageColors.surfaceLine, RoundedCornerShape(24.dp))
                        .padding(start = 8.dp, top = 24.dp, bottom = 16.dp)
                        .width(240.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The enclosing card's modifier order matters. Clip comes before background,
                    // so the fill gets the 24dp rounded corners. Padding comes before width, so
                    // the 240dp applies to the content inside the padding.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        QrMock(modifier = Modifier.size(196.dp))
                        Text(
                            text = "point a phone camera · auto-pair",
                            color = SignageColors.textLow,
                            fontSize = 11.sp,
                            fontFamily = monoFamily,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns the state into the strings CodeRow shows. Any state other than Awaiting, or an Awaiting
 * code that is null or blank, gives eight "·" placeholders with no separator. A code of exactly
 * eight characters is split 4 + 4 around a "—" entry, so "AB12CD34" becomes A, B, 1, 2, —, C, D,
 * 3, 4. A code of any other length gives one entry per character, with no separator.
 */
private fun PairingUiState.codeParts(): List<String> {
    val raw = (this as? PairingUiState.Awaiting)?.code
    if (raw.isNullOrBlank()) return List(8) { "·" }
    val chars = raw.map { it.toString() }
    return if (chars.size == 8) chars.subList(0, 4) + listOf("—") + chars.subList(4, 8)
    else chars
}

@Composable
private fun PairingStatusRow(state: PairingUiState, onRetry: () -> Unit) {
    // Idle and Starting share the requesting message; for both, codeParts shows placeholders.
    // Every state except Failed uses the same accent dot colour.
    when (state) {
        PairingUiState.Idle, PairingUiState.Starting ->
            StatusDot(color = SignageColors.accentBlue, text = "Requesting pair code…")
        is PairingUiState.Awaiting -> StatusDot(
            color = SignageColors.accentBlue,
            text = buildAnnotatedString {
                append("Waiting for pair · expires in ")
                val boldSpan = SpanStyle(color = SignageColors.textHi, fontWeight = FontWeight.SemiBold)
                pushStyle(boldSpan); append("5 mins"); pop()
            },
        )
        // Shown for the same Paired state that makes PairScreen's effect call onPaired.
        PairingUiState.Paired -> StatusDot(color = SignageColors.accentBlue, text = "Paired · loading workspace…")
        is PairingUiState.Failed -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Uses the same dot-and-text layout as StatusDot, but with a fixed dot colour and an
            // extra retry button, so it is built inline.
            Box(modifier = Modifier.size(20.dp).clip(CircleShape).background(Color(0xFFEF4444)))
            Text(
                text = state.message,
                color = SignageColors.textMid,
                fontSize = 20.sp,
            )
            // Clip comes before background and border, so the 999dp radius, limited to half the
            // height, gives a pill shape. Clickable sits before padding, so the whole padded pill
            // takes clicks and its ripple is clipped to it.
            Text(
                text = "Try again ↺",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(SignageColors.surfaceCard)
                    .border(1.dp, SignageColors.surfaceLine, RoundedCornerShape(999.dp))
                    .clickable { onRetry() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = SignageColors.textHi,
                fontSize = 16.sp,
                fontFamily = monoFamily,
            )
        }
    }
}

/**
 * Overload for plain text: it wraps the string in an unstyled AnnotatedString and delegates to the
 * version below.
 */
@Composable
private fun StatusDot(color: Color, text: String) = StatusDot(color, buildAnnotatedString { append(text) })

/**
 * Draws a 20dp dot in the caller's colour beside 20sp mid-tone text; any bold runs come from spans
 * in the text.
 */
@Composable
private fun StatusDot(color: Color, text: AnnotatedString) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = text,
            color = SignageColors.textMid,
            fontSize = 20.sp,
        )
    }
}

/**
 * Draws one numbered instruction row. Emphasised steps get a filled accent circle with no border
 * and bright number text; the others get a transparent circle with a 1.5dp outline and mid-tone
 * number text.
 */
@Composable
private fun PairStep(number: Int, emphasised: Boolean, title: AnnotatedString, subtitle: AnnotatedString) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(
                    if (emphasised) SignageColors.accentBlue else Color.Transparent,
                )
                .border(
                    if (emphasised) 0.dp else 1.5.dp,
                    if (emphasised) Color.Transparent else SignageColors.surfaceLine,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = if (emphasised) SignageColors.textHi else SignageColors.textMid,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The row aligns its children to the top, so the 4dp top padding moves the title down
        // beside the 36dp circle.
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                color = SignageColors.textHi,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            Text(
                text = subtitle,
                color = SignageColors.textLow,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
