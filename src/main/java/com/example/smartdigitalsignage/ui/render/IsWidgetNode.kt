package com.example.smartdigitalsignage.ui.render

import com.example.smartdigitalsignage.data.scene.WidgetNode

/** Predicate matching widget nodes. */
val IsWidgetNode: (Any?) -> Boolean = { it is WidgetNode }
