/*
 * An image scene node holding the shared id, position and rotation, plus a source string and a
 * width and height.
 */
package com.example.smartdigitalsignage.data.scene

data class ImageNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val src: String,
    val width: Float,
    val height: Float,
) : SceneNode()
