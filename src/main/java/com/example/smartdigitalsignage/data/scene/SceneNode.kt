package com.example.smartdigitalsignage.data.scene

/** A single node in the scene. */
sealed class SceneNode {
    /**
     * Every node type shares id and transform fields, and the parser reads them before it branches
     * on the type tag.
     */
    abstract val id: String
    abstract val x: Float
    abstract val y: Float
    abstract val rotation: Float
}
