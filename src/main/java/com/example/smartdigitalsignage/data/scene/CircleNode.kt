/*
 * Circle scene node that overrides SceneNode's id, position and rotation and adds a radius and a
 * fill string.
 */
package com.example.smartdigitalsignage.data.scene

data class CircleNode(
    override val id: String,
    override val x: Float,
    override val y: Float,
    override val rotation: Float,
    val radius: Float,
    val fill: String,
) : SceneNode()
