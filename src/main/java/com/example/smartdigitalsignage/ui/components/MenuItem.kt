/*
 * Holds one menu entry's name and price, both kept as display strings.
 */
package com.example.smartdigitalsignage.ui.components

data class MenuItem(
    val name: String,
    val price: String,
)
