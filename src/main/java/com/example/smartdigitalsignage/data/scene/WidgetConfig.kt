package com.example.smartdigitalsignage.data.scene

/**
 * Base class for widgets placed in a scene.
 */
sealed class WidgetConfig
