package com.example.smartdigitalsignage.data.scene

/**
 * Star shape node.
 *
 * @property numPoints Number of star points.
 * @property innerRadius Radius of the inner vertices.
 * @property outerRadius Radius of the outer vertices.
 * @property fill Fill color.
 */
data class StarNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val numPoints: Int,
    val innerRadius: Float,
    val outerRadius: Float,
    val fill: String,
) : SceneNode()
