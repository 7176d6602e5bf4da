package com.example.smartdigitalsignage.data.scene

/**
 * Triangular polygon node.
 *
 * @property radius Radius of the triangle.
 * @property fill Fill color.
 */
data class TriangleNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val radius: Float,
    val fill: String,
) : SceneNode()
