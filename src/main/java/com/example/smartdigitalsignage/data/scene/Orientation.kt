package com.example.smartdigitalsignage.data.scene

/** Product + wall orientation. */
enum class Orientation { LANDSCAPE, PORTRAIT }
