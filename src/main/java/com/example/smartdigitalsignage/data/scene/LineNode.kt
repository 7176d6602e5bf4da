/*
 * A line scene node holding the shared id, position and rotation, plus a length, a stroke and a
 * stroke width.
 */
package com.example.smartdigitalsignage.data.scene

data class LineNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val length: Float,
    val stroke: String,
    val strokeWidth: Float,
) : SceneNode()
