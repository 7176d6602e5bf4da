/*
 * A rectangle scene node holding the shared id, position and rotation, plus a width, height, fill
 * and corner radius.
 */
package com.example.smartdigitalsignage.data.scene

data class RectNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val width: Float,
    val height: Float,
    val fill: String,
    val cornerRadius: Float,
) : SceneNode()
