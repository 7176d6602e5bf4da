/*
 * Renders a Scene as a Compose layout: a looping muted video when the scene has one, otherwise a
 * background color, an optional background image, one Canvas for shapes, text and widgets, and
 * positioned image overlays on top. SceneRenderer computes one uniform scale and centering offsets
 * from the design size, and every layer uses them so all content lines up inside the same
 * letterboxed area. Clock and weather widgets are fed by effects that refresh a timestamp each
 * second and weather observations every ten minutes, and the results are formatted into per-node
 * text before drawing. The shape drawers place each node through withTransform at its own origin,
 * and colour strings in hex, named, rgb or oklch form pass through parseColor, which falls back to
 * black.
 */
package com.example.smartdigitalsignage.ui.render

import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.smartdigitalsignage.R
import com.example.smartdigitalsignage.data.scene.ArrowNode
import com.example.smartdigitalsignage.data.scene.BackgroundImageFit
import com.example.smartdigitalsignage.data.scene.CircleNode
import com.example.smartdigitalsignage.data.scene.EllipseNode
import com.example.smartdigitalsignage.data.scene.ImageNode
import com.example.smartdigitalsignage.data.scene.LineNode
import com.example.smartdigitalsignage.data.scene.RectNode
import com.example.smartdigitalsignage.data.scene.Scene
import com.example.smartdigitalsignage.data.scene.SceneBackgroundImage
import com.example.smartdigitalsignage.data.scene.SceneNode
import com.example.smartdigitalsignage.data.scene.SceneVideo
import com.example.smartdigitalsignage.data.scene.StarNode
import com.example.smartdigitalsignage.data.scene.TextNode
import com.example.smartdigitalsignage.data.scene.TriangleNode
import com.example.smartdigitalsignage.data.scene.WeatherWidget
import com.example.smartdigitalsignage.data.scene.WidgetNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.math.cos
import kotlin.math.sin

// Codec selector that keeps only software decoders. Used on emulator builds;
// on real devices this is not applied, see isEmulator() below.
private val softwareOnlyCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
    MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        .filter { it.softwareOnly }
}

/**
 * Returns early for video scenes, so while a video is shown none of the widget effects, background
 * image or node drawing below are composed.
 */
@Composable
fun SceneRenderer(
    scene: Scene,
    modifier: Modifier = Modifier
) {
    // Video scenes render full-bleed.
    scene.video?.let { v ->
        VideoSceneLayer(v, modifier.fillMaxSize())
        return
    }
    // Parsed only when the background string changes, not on every recomposition.
    val bg = remember(scene.background) { parseColor(scene.background) }

    // ── Widget state ─────────────────────────────────────────────────────────
    var now by remember { mutableStateOf(Date()) }
    // Keyed by node id; a state map, so each write from the polling effect triggers recomposition
    // of the widget text.
    val weatherById = remember { mutableStateMapOf<String, WeatherObservation>() }

    // Restarts whenever the node list changes and is cancelled when it does or when the renderer
    // leaves composition.
    LaunchedEffect(scene.nodes) {
        if (!scene.nodes.hasClockWidget()) return@LaunchedEffect
        // Each tick replaces now, which is a key of widgetTextById below, so clock text is
        // reformatted once per second.
        while (true) { now = Date(); delay(1_000) }
    }
    // Remembered per node list so the effect key below stays equal across recompositions and the
    // polling loop is not restarted each frame.
    val weatherNodes = remember(scene.nodes) { scene.nodes.weatherWidgets() }
    LaunchedEffect(weatherNodes) {
        if (weatherNodes.isEmpty()) return@LaunchedEffect
        while (true) {
            for (n in weatherNodes) {
                // Nodes whose widget is not a WeatherWidget are skipped.
                val w = n.widget as? WeatherWidget ?: continue
                // The fetch runs on the IO dispatcher; a null result leaves any earlier entry in
                // place, so the last good observation stays on screen after a failed fetch.
                val obs = withContext(Dispatchers.IO) { ObservationFetcher(w)() }
                obs?.let { weatherById[n.id] = it }
            }
            // 10 × 60 × 1000 = 600,000 ms, so the wait of ten minutes starts only after every node
            // in the pass has been fetched in turn.
            delay(10 * 60 * 1000L)
        }
    }
    // Reading the state map here subscribes composition to it, and the copied map compares by
    // content, so it works as a remember key that changes when an observation arrives.
    val weatherSnapshot = weatherById.toMap()
    val widgetTextById = remember(scene.nodes, now, weatherSnapshot) {
        scene.nodes.filterIsInstance<WidgetNode>()
            .associate { it.id to formatWidget(it, now, weatherById) }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(bg)
    ) {
        val density = LocalDensity.current
        val canvasW = with(density) { maxWidth.toPx() }
        val canvasH = with(density) { maxHeight.toPx() }
        // Uniform fit: e.g. a 1920×1080 design on a 1280×1024 canvas gives min(0.667, 0.948) =
        // 0.667, content 1280×720, offX 0 and offY 152, leaving bars top and bottom.
        val scale = minOf(canvasW / scene.designWidth, canvasH / scene.designHeight)
        val contentW = scene.designWidth * scale
        val contentH = scene.designHeight * scale
        val offX = (canvasW - contentW) / 2f
        val offY = (canvasH - contentH) / 2f

        // Full-page background image — sits behind shapes/widgets/images, scaled to the
        // design area (so it respects focal point focused on the design canvas, not on
        // letter- or pillarbox bars).
        scene.backgroundImage?.let { bgImg ->
            BackgroundImageLayer(bgImg, contentW, contentH, offX, offY)
        }

        // Single DrawScope for every node except image nodes (images use Coil AsyncImage)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The translation is applied in screen pixels before the scale, so offsets are not
            // themselves scaled; nodes then draw in design units.
            drawContext.transform.translate(offX, offY)
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(scale, scale, Offset.Zero)
                for (node in scene.nodes) {
                    drawNode(this, node, widgetTextById)
                }
            } finally {
                // Restore undoes the scale applied after save, and the following reverse
                // translation undoes the offset applied before it, leaving the transform as it
                // was.
                drawContext.canvas.restore()
                drawContext.transform.translate(-offX, -offY)
            }
        }

        // Image nodes: drawn via Coil + Modifier.offset / size on top of the Canvas
        val imageNodes = scene.nodes.filterIsInstance<ImageNode>()
        // No overlay Box is composed when the scene has no image nodes.
        if (imageNodes.isNotEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                for (img in imageNodes) {
                    // Images are placed from the same scale and offsets as the Canvas, and because
                    // this Box follows the Canvas they always appear above every drawn node
                    // whatever their order in scene.nodes.
                    ImageOverlay(img, scale, offX, offY)
                }
            }
        }
    }
}

@Composable
private fun BackgroundImageLayer(
    bg: SceneBackgroundImage,
    contentW: Float,
    contentH: Float,
    offX: Float,
    offY: Float,
) {
    val density = LocalDensity.current
    // Offset and size modifiers take dp, so the pixel values from the caller are converted here.
    val wDp = with(density) { contentW.toDp() }
    val hDp = with(density) { contentH.toDp() }
    val xDp = with(density) { offX.toDp() }
    val yDp = with(density) { offY.toDp() }
    val (px, py) = bg.position.anchor()
    // Compose's BiasAlignment expects (-1..1). Map our 0..1 anchor.
    val biasX = px * 2f - 1f
    // e.g. an anchor of (0.5, 0) becomes bias (0, -1), aligning the image at top centre.
    val biasY = py * 2f - 1f
    // COVER crops to fill the whole design area; any other fit shows the whole image inside it,
    // leaving empty margins.
    val scale = if (bg.fit == BackgroundImageFit.COVER) ContentScale.Crop else ContentScale.Fit

    AsyncImage(
        model = bg.src,
        contentDescription = null,
        modifier = Modifier
            .offset(xDp, yDp)
            .size(wDp, hDp),
        alignment = BiasAlignment(biasX, biasY),
        contentScale = scale,
    )
}

@Composable
private fun VideoSceneLayer(video: SceneVideo, modifier: Modifier) {
    val context = LocalContext.current
    // Keyed on the source, so a new URL builds a new player; the DisposableEffect below, keyed on
    // the player, releases the old one when it is replaced or the layer leaves composition.
    val player = remember(video.src) {
        val player = ExoPlayer.Builder(
            context,
            DefaultRenderersFactory(context).apply {
                // Software decoders only on emulators; real devices keep the default selector.
                if (isEmulator()) setMediaCodecSelector(softwareOnlyCodecSelector)
            },
        ).build()
        // Media item, looping, volume and autoplay are all set before prepare, so playback starts
        // as soon as the first data is buffered.
        player.setMediaItem(MediaItem.fromUri(video.src))
        // Loop the video, muted
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.volume = 0f
        player.playWhenReady = true
        player.prepare()
        player
    }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.scene_video_player, null) as PlayerView).apply {
                this.player = player
            }
        },
        // The factory runs once; a new source's player reaches the same view here.
        update = { view -> view.player = player },
    )
}

@Composable
private fun ImageOverlay(node: ImageNode, scale: Float, offX: Float, offY: Float) {
    val density = LocalDensity.current
    val wDp = with(density) { (node.width * scale).toDp() }
    val hDp = with(density) { (node.height * scale).toDp() }
    // e.g. x = 100 at scale 0.5 with offX 40 puts the box at 90 px, the same spot the Canvas would
    // use for that design coordinate.
    val xDp = with(density) { (node.x * scale + offX).toDp() }
    val yDp = with(density) { (node.y * scale + offY).toDp() }

    Box(
        modifier = Modifier
            .offset(xDp, yDp)
            .size(wDp, hDp),
        contentAlignment = Alignment.TopStart
    ) {
        val baseModifier = Modifier.fillMaxSize()
        // The graphics layer rotates about the box centre, whereas Canvas nodes rotate about their
        // x, y origin.
        val rotatedModifier = if (node.rotation != 0f) {
            baseModifier.graphicsLayer(rotationZ = node.rotation)
        } else baseModifier

        AsyncImage(
            model = node.src,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = rotatedModifier
        )
    }
}

/* ─── Shape + text rendering ─────────────────────────────────────────────── */

private fun drawNode(drawScope: DrawScope, node: SceneNode, widgetTextById: Map<String, String>) {
    // Missing widget text becomes an empty string, which is drawn as one empty line.
    when (node) {
        is RectNode      -> drawRectNode(drawScope, node)
        is CircleNode    -> drawCircleNode(drawScope, node)
        is TriangleNode  -> drawTriangleNode(drawScope, node)
        is EllipseNode   -> drawEllipseNode(drawScope, node)
        is StarNode      -> drawStarNode(drawScope, node)
        is LineNode      -> drawLineNode(drawScope, node)
        is ArrowNode     -> drawArrowNode(drawScope, node)
        is TextNode      -> drawTextNode(drawScope, node)
        is WidgetNode    -> drawWidgetNode(drawScope, node, widgetTextById[node.id].orEmpty())
        is ImageNode     -> { /* drawn by ImageOverlay */ }
    }
}

private fun drawWidgetNode(drawScope: DrawScope, n: WidgetNode, text: String) {
    withTransform(drawScope, n.x, n.y, n.rotation) {
        // A new Paint is built on each draw from the node's colour, size, face and alignment.
        val paint = android.graphics.Paint().apply {
            color = parseColor(n.fill).toArgb()
            textSize = n.fontSize
            isAntiAlias = true
            typeface = pickTypeface(n.fontFamily, n.fontStyle)
            textAlign = when (n.align) {
                "center" -> android.graphics.Paint.Align.CENTER
                "right"  -> android.graphics.Paint.Align.RIGHT
                else     -> android.graphics.Paint.Align.LEFT
            }
        }
        drawIntoCanvasWrapped(this, text, n.width, paint)
    }
}

/**
 * Moves the origin to (x, y) and rotates about that point, so block draws in node-local
 * coordinates; the reverse translation sits in finally so it runs even if drawing throws, and
 * DrawScope.rotate undoes its own rotation.
 */
private fun withTransform(
    drawScope: DrawScope,
    x: Float, y: Float, rotationDeg: Float,
    block: DrawScope.() -> Unit
) {
    drawScope.drawContext.transform.translate(x, y)
    try {
        if (rotationDeg != 0f) {
            drawScope.rotate(rotationDeg, Offset.Zero) { block() }
        } else {
            block(drawScope)
        }
    } finally {
        drawScope.drawContext.transform.translate(-x, -y)
    }
}

private fun drawRectNode(drawScope: DrawScope, n: RectNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    val color = parseColor(n.fill)
    // Zero or negative radius draws a sharp-cornered rectangle; the box extends right and down
    // from the node origin.
    if (n.cornerRadius > 0f) {
        drawRoundRect(color,
            topLeft = Offset.Zero,
            size = Size(n.width, n.height),
            cornerRadius = CornerRadius(n.cornerRadius, n.cornerRadius))
    } else {
        drawRect(color, topLeft = Offset.Zero, size = Size(n.width, n.height))
    }
}

private fun drawCircleNode(drawScope: DrawScope, n: CircleNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    // Centred on the node origin, so for circles x, y is the centre rather than a top-left corner.
    drawCircle(parseColor(n.fill), radius = n.radius, center = Offset.Zero)
}

private fun drawTriangleNode(drawScope: DrawScope, n: TriangleNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    val path = Path()
    // 3 vertices on a circle, pointing up
    val angles = floatArrayOf(-90f, 30f, 150f)
    for ((i, a) in angles.withIndex()) {
        val rad = (a * Math.PI / 180.0).toFloat()
        val px = n.radius * cos(rad)
        val py = n.radius * sin(rad)
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    drawPath(path, parseColor(n.fill))
}

private fun drawEllipseNode(drawScope: DrawScope, n: EllipseNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    // The bounding box is offset by minus both radii so the ellipse is centred on the node origin.
    drawOval(parseColor(n.fill),
        topLeft = Offset(-n.radiusX, -n.radiusY),
        size = Size(n.radiusX * 2f, n.radiusY * 2f))
}

private fun drawStarNode(drawScope: DrawScope, n: StarNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    val path = Path()
    // Vertices alternate outer and inner radius every π/numPoints radians starting straight up;
    // five points gives ten vertices 36° apart.
    val totalVertices = n.numPoints * 2
    for (i in 0 until totalVertices) {
        val r = if (i % 2 == 0) n.outerRadius else n.innerRadius
        val angle = (i * Math.PI / n.numPoints - Math.PI / 2).toFloat()
        val px = cos(angle) * r
        val py = sin(angle) * r
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    drawPath(path, parseColor(n.fill))
}

private fun drawLineNode(drawScope: DrawScope, n: LineNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    // Drawn along +x from the origin, so rotation alone sets the line's direction.
    drawLine(parseColor(n.stroke),
        start = Offset.Zero,
        end = Offset(n.length, 0f),
        strokeWidth = n.strokeWidth,
        cap = StrokeCap.Round)
}

private fun drawArrowNode(drawScope: DrawScope, n: ArrowNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    val stroke = parseColor(n.stroke)
    drawLine(stroke,
        start = Offset.Zero,
        end = Offset(n.length, 0f),
        strokeWidth = n.strokeWidth,
        cap = StrokeCap.Round)
    val tip = Offset(n.length, 0f)
    // e.g. length 200, pointerLength 20, pointerWidth 16 gives a head with its tip at (200, 0) and
    // base corners at (180, -8) and (180, 8); the shaft runs underneath to the tip.
    val baseX = n.length - n.pointerLength
    val halfW = n.pointerWidth / 2f
    val head = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(baseX, -halfW)
        lineTo(baseX, halfW)
        close()
    }
    drawPath(head, stroke)
}

private fun drawTextNode(drawScope: DrawScope, n: TextNode) = withTransform(drawScope, n.x, n.y, n.rotation) {
    val paint = android.graphics.Paint().apply {
        color = parseColor(n.fill).toArgb()
        textSize = n.fontSize
        isAntiAlias = true
        typeface = pickTypeface(n.fontFamily, n.fontStyle)
        textAlign = when (n.align) {
            "center" -> android.graphics.Paint.Align.CENTER
            "right"  -> android.graphics.Paint.Align.RIGHT
            else     -> android.graphics.Paint.Align.LEFT
        }
    }
    drawIntoCanvasWrapped(this, n.text, n.width, paint)
}

/**
 * Greedy word wrap: paragraphs split on newlines, words on single spaces; a word is appended while
 * the line stays within maxWidth, or always onto an empty line, so a word wider than the box sits
 * alone on its own line unbroken.
 */
private fun drawIntoCanvasWrapped(drawScope: DrawScope, text: String, maxWidth: Float, paint: android.graphics.Paint) {
    val nativeCanvas = drawScope.drawContext.canvas.nativeCanvas
    val lines = mutableListOf<String>()
    for (paragraph in text.split('\n')) {
        val words = paragraph.split(' ')
        val line = StringBuilder()
        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) <= maxWidth || line.isEmpty()) {
                line.clear(); line.append(candidate)
            } else {
                lines += line.toString()
                line.clear(); line.append(word)
            }
        }
        // Each paragraph ends in its own line, so an empty paragraph still yields a blank line.
        lines += line.toString()
    }
    val lineHeight = paint.fontSpacing
    // Ascent is negative, so negating it puts the top of the first line at the node's y rather
    // than its baseline.
    var y = -paint.ascent() // baseline of first line
    // Paint alignment positions text relative to the x passed to drawText, so centre and right use
    // the middle and right edge of the wrap width.
    val alignX = when (paint.textAlign) {
        Paint.Align.CENTER -> maxWidth / 2f
        Paint.Align.RIGHT  -> maxWidth
        else               -> 0f
    }
    for (line in lines) {
        nativeCanvas.drawText(line, alignX, y, paint)
        y += lineHeight
    }
}
private fun pickTypeface(family: String, style: String): Typeface {
    // Style is read as a numeric weight; non-numeric values count as 400, and only 600 or more
    // selects bold.
    val weight = style.toIntOrNull() ?: 400
    val isBold = weight >= 600
    val base = when {
        // A family with "serif" but not "sans" selects serif, so "sans-serif" falls to the
        // default; the mono test comes second.
        family.contains("serif", ignoreCase = true) && !family.contains("sans", ignoreCase = true) -> Typeface.SERIF
        family.contains("mono",  ignoreCase = true) -> Typeface.MONOSPACE
        else -> Typeface.SANS_SERIF
    }
    return if (isBold) Typeface.create(base, Typeface.BOLD) else base
}

/** Detect an Android emulator. Used to route ExoPlayer to software decoders. */
private fun isEmulator(): Boolean {
    // orEmpty keeps the checks working if a build field is null; any one of the six substring
    // tests marks the device as an emulator.
    val fp = Build.FINGERPRINT.orEmpty()
    val model = Build.MODEL.orEmpty()
    val product = Build.PRODUCT.orEmpty()
    return fp.startsWith("generic") || fp.contains("sdk_gphone") ||
        model.contains("Emulator") || model.contains("Android SDK") ||
        product.contains("sdk") || product.contains("emulator")
}

/* ─── Color parser (OKLCH, rgba, hex) ────────────────────────────────────── */

private fun parseColor(value: String): Color {
    val v = value.trim()
    // Any parsing exception in the branches below yields black instead of failing the draw.
    return runCatching {
        when {
            v.startsWith("#") -> Color(AndroidColor.parseColor(v))
            v.startsWith("oklch", ignoreCase = true) -> oklchToColor(v)
            v.startsWith("rgb", ignoreCase = true) -> rgbToColor(v)
            else -> Color(AndroidColor.parseColor(v)) // named colors fall through
        }
    }.getOrElse { Color.Black }
}

/** Convert oklch(L C H [/ A]) → Color; the alpha part is ignored. */
private fun oklchToColor(value: String): Color {
    val inside = value.substringAfter('(').substringBeforeLast(')')
    // The slash is turned into a space so an alpha part becomes a fourth token, which is then
    // never read.
    val parts = inside.replace("/", " ").split(' ', ',').filter { it.isNotBlank() }.map { it.trim() }
    val lRaw = parts.getOrNull(0)?.removeSuffix("%")?.toFloatOrNull()
    val L = when {
        lRaw == null -> 0.5f
        // Values above 1 are taken as percentages: "62%" or "62" become 0.62, while "0.62" is used
        // as is; a missing or unreadable lightness gives 0.5.
        lRaw > 1f -> lRaw / 100f           // 0..100 form
        else -> lRaw                       // 0..1 form
    }
    val C = parts.getOrNull(1)?.toFloatOrNull() ?: 0f
    val H = parts.getOrNull(2)?.toFloatOrNull() ?: 0f

    // Chroma and hue in degrees are converted from polar form to the Cartesian a and b axes.
    val hRad = (H * Math.PI / 180.0).toFloat()
    val a = C * cos(hRad)
    val b = C * sin(hRad)

    // oklab → linear sRGB
    val l_ = L + 0.3963377774f * a + 0.2158037573f * b
    val m_ = L - 0.1055613458f * a - 0.0638541728f * b
    val s_ = L - 0.0894841775f * a - 1.2914855480f * b
    // Cubing undoes the cube-root step of oklab, giving linear LMS values before the matrix to
    // linear sRGB.
    val l = l_ * l_ * l_
    val m = m_ * m_ * m_
    val s = s_ * s_ * s_
    val r =  4.0767416621f * l - 3.3077115913f * m + 0.2309699292f * s
    val g = -1.2684380046f * l + 2.6097574011f * m - 0.3413193965f * s
    val blu = -0.0041960863f * l - 0.7034186147f * m + 1.7076147010f * s

    // Out-of-gamut results are clipped per channel, and the colour is tagged linear sRGB rather
    // than gamma-encoded sRGB.
    return Color(r.coerceIn(0f, 1f), g.coerceIn(0f, 1f), blu.coerceIn(0f, 1f), 1f, ColorSpaces.LinearSrgb)
}

private fun rgbToColor(value: String): Color {
    val inside = value.substringAfter('(').substringBeforeLast(')')
    // Only commas separate components, and a trailing percent sign is stripped before parsing.
    val parts = inside.split(',').map { it.trim().removeSuffix("%") }
    val r = parts.getOrNull(0)?.toFloatOrNull() ?: 0f
    val g = parts.getOrNull(1)?.toFloatOrNull() ?: 0f
    val b = parts.getOrNull(2)?.toFloatOrNull() ?: 0f
    val a = parts.getOrNull(3)?.toFloatOrNull() ?: 1f
    // Channels are divided by 255 and alpha is used as given, so "rgba(255, 128, 0, 0.5)" gives
    // (1, 0.502, 0, 0.5).
    return Color(r / 255f, g / 255f, b / 255f, a)
}
