/*
 * Arrow scene node whose id, position and rotation override SceneNode's members, while its length,
 * stroke, stroke width and pointer length and width set its shape.
 */
package com.example.smartdigitalsignage.data.scene

data class ArrowNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val length: Float,
    val stroke: String,
    val strokeWidth: Float,
    val pointerLength: Float,
    val pointerWidth: Float,
) : SceneNode()
