package com.example.smartdigitalsignage.ui.render

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Disposable wrapper around an ExoPlayer so release is tied to the composition. */
class PlayerDisposer(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * Releasing here frees the player's decoders when the effect leaves composition; the player
     * must not be used afterwards.
     */
    override fun dispose() = player.release()
}
