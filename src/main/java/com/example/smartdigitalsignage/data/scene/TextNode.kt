package com.example.smartdigitalsignage.data.scene

/**
 * Text rendering node.
 *
 * @property text Text displayed on the screen.
 * @property width Width of the text box.
 * @property fontSize Font size.
 * @property fontFamily Font family.
 * @property fontStyle Font style descriptor.
 * @property fill Fill color for the glyphs.
 * @property align Horizontal alignment keyword.
 */
data class TextNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val text: String,
    val width: Float,
    val fontSize: Float,
    val fontFamily: String,
    val fontStyle: String,
    val fill: String,
    val align: String,
) : SceneNode()
