package com.norrilio.flick.ui.components

import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that removes the [SensorEventListener] when leaving composition.
 */
class SensorListenerDisposable(
    private val sensorManager: SensorManager?,
    private val listener: SensorEventListener
) : DisposableEffectResult {
    /**
     * With a null manager this does nothing instead of throwing.
     */
    override fun dispose() {
        sensorManager?.unregisterListener(listener)
    }
}
