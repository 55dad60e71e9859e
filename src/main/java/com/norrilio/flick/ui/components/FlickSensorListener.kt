/*
 * Turns three-axis sensor readings into a flick of the card deck by calling executeFlick with
 * instant set to false. A reading counts as a flick when its magnitude, measured in multiples of
 * Earth gravity, or its y or z value passes a threshold. isFlicking is shared with the flick
 * itself and blocks new triggers while a flick runs. lastFlickTime adds a cooldown on top of that.
 */
package com.norrilio.flick.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlin.math.sqrt

internal class FlickSensorListener(
    private val isFlicking: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val deckItems: SnapshotStateList<FlickCardItem>,
    private val uris: List<Uri>,
    private val onFlick: (List<Uri>, Boolean) -> Unit,
    private val focusedIndex: MutableIntState
) : SensorEventListener {

    private var lastFlickTime: Long = 0L
    /**
     * As an example, y=20 and z=15 give sqrt(625)/9.81 ≈ 2.55 g. That is below 2.65, and neither
     * axis reaches 22, so there is no flick. A y of 23 on its own would trigger one.
     */
    private val gForceThreshold = 2.65f 
    private val axialForceThreshold = 22.0f
    // Minimum time between two sensor-triggered flicks
    private val cooldownDurationMs = 1200L

    override fun onSensorChanged(event: SensorEvent?) {
        // Null events and readings that arrive while a flick is still running are ignored.
        if (event == null || isFlicking.value) return

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH

        val now = System.currentTimeMillis()
        // The cooldown check is strict. The first reading always passes because lastFlickTime
        // starts at 0.
        if ((gForce >= gForceThreshold || y >= axialForceThreshold || z >= axialForceThreshold) && 
            (now - lastFlickTime > cooldownDurationMs)
        ) {
            // The time is stamped before the flick starts, so bursts of readings within 1200 ms
            // fire only once.
            lastFlickTime = now
            executeFlick(
                context = context, scope = scope, isFlicking = isFlicking, dragY = dragY,
                deckItems = deckItems, uris = uris, onFlick = onFlick, focusedIndex = focusedIndex, instant = false
            )
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
