/*
 * Springs dragY back to zero with an underdamped, stiff spring, suspending until the animation
 * finishes.
 */
package com.norrilio.flick.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetDragY(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 1500f))
}
