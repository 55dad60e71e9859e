/*
 * Moves dragY straight to newY with no animation, stopping any animation already running.
 */
package com.norrilio.flick.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragYTo(dragY: Animatable<Float, AnimationVector1D>, newY: Float) = dragY.snapTo(newY)
