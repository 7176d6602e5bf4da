/*
 * Holds one shared composable lambda that calls EmptyDesignFallback with no arguments.
 */
package com.example.smartdigitalsignage.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSelectedDesignScreen {
  val emptyDesignFallback: @Composable (() -> Unit) = {
      EmptyDesignFallback()
  }
}
