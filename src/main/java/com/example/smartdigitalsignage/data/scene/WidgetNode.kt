package com.example.smartdigitalsignage.data.scene

/**
 * A widget node owns its [WidgetConfig] so the renderer can pick the matching
 * widget without sniffing string fields. The remaining fields carry the
 * node's text styling props.
 */
data class WidgetNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val width: Float,
    val fontSize: Float,
    val fontFamily: String,
    val fontStyle: String,
    val fill: String,
    val align: String,
    val widget: WidgetConfig,
) : SceneNode()
