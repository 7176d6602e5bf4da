/*
 * An ellipse scene node holding the shared id, position and rotation, plus separate x and y radii
 * and a fill.
 */
package com.example.smartdigitalsignage.data.scene

data class EllipseNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val radiusX: Float,
    val radiusY: Float,
    val fill: String,
) : SceneNode()
