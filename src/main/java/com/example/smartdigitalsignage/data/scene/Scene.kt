package com.example.smartdigitalsignage.data.scene

/**
 * In-memory scene graph: a fixed pixel resolution the scene was composed against, with
 * simple nodes positioned in that space.
 *
 * Keep the [SceneNode] hierarchy parallel to [SceneJson]'s node parser: every JSON "type"
 * tag needs both a parser branch and a node subclass.
 */
data class Scene(
    val background: String = "#1a1a1a",
    val orientation: Orientation = Orientation.LANDSCAPE,
    val width: Int = 1920,
    val height: Int = 1080,
    /** Optional image painted across the scene. Null = background color only. */
    val backgroundImage: SceneBackgroundImage? = null,
    /** One optional video layer in the scene. Null = static background. */
    val video: SceneVideo? = null,
    val nodes: List<SceneNode> = emptyList(),
) {
    /** The "design" rectangle the scene was composed against. */
    val designWidth: Int get() = width
    /**
     * Both design dimensions mirror width and height, so a scene parsed without sizes is designed
     * against 1920 by 1080.
     */
    val designHeight: Int get() = height

    /**
     * Missing JSON fields fall back to EMPTY's values, so changing a constructor default also
     * changes the parser's fallbacks.
     */
    companion object {
        /** Scene with every default value. */
        val EMPTY = Scene()
    }
}
