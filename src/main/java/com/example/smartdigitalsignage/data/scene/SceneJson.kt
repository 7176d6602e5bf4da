/*
 * Turns JSON frame text into `LiveFrame` and `Scene` values. `parseLiveFrame` reads the envelope
 * fields and hands the `document` object (or the envelope itself) to `parseDocument`.
 * `parseDocument` reads the scene-level fields and delegates the background image, the video and
 * each node to private helpers. Missing or mistyped fields fall back to defaults that match
 * `Scene.EMPTY` or to per-type literals, and bad nodes are dropped one by one. The object keeps no
 * state, so calls are independent and need no order.
 */
package com.example.smartdigitalsignage.data.scene

import org.json.JSONArray
import org.json.JSONObject

/** Parses scene frame payloads into a [Scene]. Lenient: nodes that fail to parse are
 * skipped, and a payload that cannot be read at all yields null.
 *
 * Keep the JSON parser ([parseNode]) in lock-step with the [SceneNode] subclasses:
 * every "type" tag the parser accepts needs a branch here + a subclass there.
 */
object SceneJson {

    /** Parses a frame payload and returns only its scene, or null if it cannot be read. */
    fun parseFrame(raw: String): Scene? =
        parseLiveFrame(raw)?.scene

    /**
     * Parses a frame envelope. The scene is read from `document`, or from the object itself
     * when there is no `document`.
     *
     *   - {document: <scene>, live: <bool>, playlist_id: <string|null>}
     *   - {type: "display_rotation", display_rotation: 0|90|180|270}
     *   - {type: "link", url: "…"}
     *   - {type: "link_zoom", zoom: 0.5–1.5}
     */
    fun parseLiveFrame(raw: String): LiveFrame? {
        // Catching `Throwable` around every step means a JSON syntax error, or anything thrown
        // inside `parseDocument`, turns the whole frame into null rather than a partial frame.
        return try {
            val obj = JSONObject(raw)
            // Wrapped frames carry the scene under `document`; a bare document is accepted too.
            val doc = obj.optJSONObject("document") ?: obj
            // Absent `live` reads as false.
            val live = obj.optBoolean("live", false)
            // `isNull` is true both for an absent key and for JSON null, and the empty-string
            // check below also maps "" to null. So `{}`, `{"playlist_id":null}` and
            // `{"playlist_id":""}` all give a null id.
            val playlistId = if (obj.isNull("playlist_id")) {
                null
            } else {
                obj.optString("playlist_id").takeIf { it.isNotEmpty() }
            }
            val frameType = obj.optString("type")
            // A URL is kept only on a "link" frame with a non-empty `url`. A "link" frame with an
            // empty `url` therefore behaves like a plain frame and keeps a zoom of 1.0 below.
            val linkUrl = if (frameType == "link") obj.optString("url").takeIf { it.isNotEmpty() } else null
            val isLinkZoom = frameType == "link_zoom"
            // Zoom is read only for link or link_zoom frames and every other frame is pinned to
            // 1.0. When it is read, it is clamped: a zoom of 2.0 becomes 1.5, 0.2 becomes 0.5, and
            // a missing zoom stays 1.0.
            val zoomFactor = if (!isLinkZoom && linkUrl == null) {
                1.0
            } else {
                obj.optDouble("zoom", 1.0).coerceIn(0.5, 1.5)
            }
            // The rotation is set only on display_rotation frames. A missing key reads as 0, a
            // valid value. Any value outside the four right angles, such as 45, yields null, not a
            // rounded angle.
            val displayRotationDeg = if (frameType == "display_rotation") {
                val r = obj.optInt("display_rotation", 0)
                r.takeIf { it in setOf(0, 90, 180, 270) }
            } else {
                null
            }
            // The scene is built for every frame type, including link and rotation frames. A frame
            // without `document` is parsed as a scene from its own top-level keys, which usually
            // yields default values.
            LiveFrame(
                scene = parseDocument(doc),
                live = live,
                playlistId = playlistId,
                linkUrl = linkUrl,
                linkZoom = zoomFactor,
                linkZoomOnly = isLinkZoom,
                displayRotation = displayRotationDeg,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * An orientation other than exactly "portrait", including a missing one, becomes landscape. A
     * missing width or height falls back to `Scene.EMPTY`'s 1920×1080.
     */
    fun parseDocument(doc: JSONObject): Scene {
        val background = doc.optString("background", Scene.EMPTY.background)
        val orientation = if (doc.optString("orientation") == "portrait") Orientation.PORTRAIT else Orientation.LANDSCAPE
        val width = doc.optInt("width", Scene.EMPTY.width)
        val height = doc.optInt("height", Scene.EMPTY.height)
        val backgroundImage = parseBackgroundImage(doc.optJSONObject("backgroundImage"))
        val video = parseVideo(doc.optJSONObject("video"))
        // Nodes keep their JSON order. Non-object entries and nodes that `parseNode` rejects are
        // skipped, so a node's index in the list may differ from its index in the JSON array.
        val list = ArrayList<SceneNode>()
        val arr = doc.optJSONArray("nodes") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val node = parseNode(o) ?: continue
            list.add(node)
        }
        return Scene(background, orientation, width, height, backgroundImage, video, list)
    }

    /**
     * A video with an empty or missing `src` counts as no video. A missing or empty `mime`
     * defaults to "video/mp4".
     */
    private fun parseVideo(o: JSONObject?): SceneVideo? {
        if (o == null) return null
        val src = o.optString("src")
        if (src.isEmpty()) return null
        val mime = o.optString("mime").ifEmpty { "video/mp4" }
        return SceneVideo(src = src, mime = mime)
    }

    private fun parseBackgroundImage(o: JSONObject?): SceneBackgroundImage? {
        if (o == null) return null
        val src = o.optString("src")
        if (src.isEmpty()) return null
        // Any `fit` other than "contain", including a missing one, is `COVER`. The position has no
        // explicit "center" case: that value and any unknown string both land on `CENTER` through
        // `else`.
        val fit = if (o.optString("fit") == "contain") BackgroundImageFit.CONTAIN else BackgroundImageFit.COVER
        val position = when (o.optString("position")) {
            "top-left" -> BackgroundImagePosition.TOP_LEFT
            "top-center" -> BackgroundImagePosition.TOP_CENTER
            "top-right" -> BackgroundImagePosition.TOP_RIGHT
            "center-left" -> BackgroundImagePosition.CENTER_LEFT
            "center-right" -> BackgroundImagePosition.CENTER_RIGHT
            "bottom-left" -> BackgroundImagePosition.BOTTOM_LEFT
            "bottom-center" -> BackgroundImagePosition.BOTTOM_CENTER
            "bottom-right" -> BackgroundImagePosition.BOTTOM_RIGHT
            else -> BackgroundImagePosition.CENTER
        }
        return SceneBackgroundImage(src, fit, position)
    }

    /**
     * Both `id` and `type` must be non-empty or the node is dropped. Position and rotation default
     * to 0, and every numeric field is read as a double and narrowed to `Float`.
     */
    private fun parseNode(o: JSONObject): SceneNode? {
        val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val type = o.optString("type").takeIf { it.isNotEmpty() } ?: return null
        val x = o.optDouble("x", 0.0).toFloat()
        val y = o.optDouble("y", 0.0).toFloat()
        val rotation = o.optDouble("rotation", 0.0).toFloat()
        // An unknown `type` returns null, so a node kind added to `SceneNode` stays invisible
        // until it gets a branch here. Each type has its own size defaults, such as a 100×100 rect
        // or a radius of 50 for circles and triangles.
        return when (type) {
            "text" -> TextNode(
                id, x, y, rotation,
                text = o.optString("text"),
                width = o.optDouble("width", 200.0).toFloat(),
                fontSize = o.optDouble("fontSize", 32.0).toFloat(),
                fontFamily = o.optString("fontFamily", "sans-serif"),
                fontStyle = o.optString("fontStyle", "400"),
                fill = o.optString("fill", "#000000"),
                align = o.optString("align", "left"),
            )
            "rect" -> RectNode(
                id, x, y, rotation,
                width = o.optDouble("width", 100.0).toFloat(),
                height = o.optDouble("height", 100.0).toFloat(),
                fill = o.optString("fill", "#000000"),
                cornerRadius = o.optDouble("cornerRadius", 0.0).toFloat(),
            )
            "circle" -> CircleNode(
                id, x, y, rotation,
                radius = o.optDouble("radius", 50.0).toFloat(),
                fill = o.optString("fill", "#000000"),
            )
            "image" -> ImageNode(
                id, x, y, rotation,
                src = o.optString("src"),
                width = o.optDouble("width", 200.0).toFloat(),
                height = o.optDouble("height", 200.0).toFloat(),
            )
            "triangle" -> TriangleNode(
                id, x, y, rotation,
                radius = o.optDouble("radius", 50.0).toFloat(),
                fill = o.optString("fill", "#000000"),
            )
            "ellipse" -> EllipseNode(
                id, x, y, rotation,
                radiusX = o.optDouble("radiusX", 80.0).toFloat(),
                radiusY = o.optDouble("radiusY", 50.0).toFloat(),
                fill = o.optString("fill", "#000000"),
            )
            "star" -> StarNode(
                id, x, y, rotation,
                numPoints = o.optInt("numPoints", 5),
                innerRadius = o.optDouble("innerRadius", 40.0).toFloat(),
                outerRadius = o.optDouble("outerRadius", 80.0).toFloat(),
                fill = o.optString("fill", "#000000"),
            )
            "arrow" -> ArrowNode(
                id, x, y, rotation,
                length = o.optDouble("length", 100.0).toFloat(),
                stroke = o.optString("stroke", "#000000"),
                strokeWidth = o.optDouble("strokeWidth", 4.0).toFloat(),
                pointerLength = o.optDouble("pointerLength", 20.0).toFloat(),
                pointerWidth = o.optDouble("pointerWidth", 20.0).toFloat(),
            )
            "line" -> LineNode(
                id, x, y, rotation,
                length = o.optDouble("length", 100.0).toFloat(),
                stroke = o.optString("stroke", "#000000"),
                strokeWidth = o.optDouble("strokeWidth", 4.0).toFloat(),
            )
            "widget" -> {
                // A widget node without a `widget` object, or with an unsupported `kind`, is
                // dropped entirely. Its style defaults differ from a text node's: white fill,
                // centered alignment, width 600 and font size 96.
                val cfg = parseWidgetConfig(o.optJSONObject("widget")) ?: return null
                WidgetNode(
                    id, x, y, rotation,
                    width = o.optDouble("width", 600.0).toFloat(),
                    fontSize = o.optDouble("fontSize", 96.0).toFloat(),
                    fontFamily = o.optString("fontFamily", "sans-serif"),
                    fontStyle = o.optString("fontStyle", "600"),
                    fill = o.optString("fill", "#FFFFFF"),
                    align = o.optString("align", "center"),
                    widget = cfg,
                )
            }
            else -> null
        }
    }

    /**
     * Only the "clock" and "weather" kinds produce a config, and any other kind returns null. For
     * a clock, only "12h" selects twelve-hour time and an empty `timeZone` becomes null. For
     * weather, only "fahrenheit" selects Fahrenheit, and missing coordinates read as 0.0.
     */
    private fun parseWidgetConfig(o: JSONObject?): WidgetConfig? {
        if (o == null) return null
        return when (o.optString("kind")) {
            "clock" -> ClockWidget(
                format = if (o.optString("format") == "12h") ClockFormat.TWELVE_HOUR else ClockFormat.TWENTY_FOUR_HOUR,
                showSeconds = o.optBoolean("showSeconds", false),
                showDate = o.optBoolean("showDate", false),
                timeZone = o.optString("timeZone").takeIf { it.isNotEmpty() },
            )
            "weather" -> WeatherWidget(
                locationLabel = o.optString("locationLabel", "Weather"),
                latitude = o.optDouble("latitude", 0.0),
                longitude = o.optDouble("longitude", 0.0),
                units = if (o.optString("units") == "fahrenheit") WeatherUnits.FAHRENHEIT else WeatherUnits.CELSIUS,
            )
            else -> null
        }
    }
}
