/*
 * Follows one pointer from its first press until it lifts. While the finger moves, it nudges the
 * shared dragY offset up or down. On release it decides from distance, offset and speed whether
 * the drag counts as a flick. Events are read in the Initial pass, so this handler sees them
 * before child composables do. Each offset update is launched as a snapTo in the given scope
 * rather than awaited, so pointer reading never blocks on the animation.
 */
package com.norrilio.flick.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Waits for the first finger-down on the pointer scope to begin a vertical fling:
 * tracks drag translation and velocity, springs back if thresholds are not met, or hands off to [executeFlick].
 */
suspend fun AwaitPointerEventScope.awaitFlickGesture(
    dragY: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    isFlicking: MutableState<Boolean>,
    context: Context,
    deckItems: SnapshotStateList<FlickCardItem>,
    uris: List<Uri>,
    onFlick: (List<Uri>, Boolean) -> Unit,
    focusedIndex: MutableIntState
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var totalDeltaY = 0f
    var isDragging = false
    var recentVelocityY = 0f
    var startTimeMillis = System.currentTimeMillis()
    var lastTimeMillis = startTimeMillis
    var lastPositionY = down.position.y

    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        // The loop ends when the tracked pointer lifts or is no longer reported, which marks the
        // end of the gesture.
        if (change == null || !change.pressed) break
        val timeNow = System.currentTimeMillis()
        // Clamped to 1 ms so two events in the same millisecond cannot divide by zero.
        val dtMs = (timeNow - lastTimeMillis).coerceAtLeast(1L)
        val deltaYThisEvent = change.position.y - lastPositionY
        // Pixels per second from the latest event only; for example, -8 px over 16 ms gives -500,
        // and negative means upward.
        recentVelocityY = deltaYThisEvent / dtMs * 1000f
        lastPositionY = change.position.y
        lastTimeMillis = timeNow
        val deltaY = change.position.y - change.previousPosition.y
        totalDeltaY += deltaY
        // Dragging begins once the total movement passes 6 px upward and then stays on, even if
        // the finger moves back down. Consuming the change keeps children from also handling the
        // move.
        if (totalDeltaY < -6f || isDragging) {
            isDragging = true
            change.consume()
            // While a flick is already running, the offset is left alone, but events are still
            // consumed.
            if (!isFlicking.value) {
                // Only downward travel is capped, at 40 px below rest; upward offset has no limit.
                val newY = (dragY.value + deltaY).coerceAtMost(40f)
                scope.launch {
                    dragY.snapTo(newY)
                }
            }
        }
    }
    // Taps and small moves never touch dragY.
    if (!isDragging) return
    
    val durationMs = (System.currentTimeMillis() - startTimeMillis).coerceAtLeast(1L)
    val overallVelocityY = totalDeltaY / durationMs * 1000f
    // Example: a total of -20 px at a recent speed of -400 px/s triggers. The same -20 px at slow
    // speeds does not. An offset beyond -35 px or a total beyond -30 px always triggers.
    val triggered =
        if (dragY.value < -35f) true
        else if (totalDeltaY < -30f) true
        else if (recentVelocityY < -300f) totalDeltaY < -12f
        else if (overallVelocityY < -280f) totalDeltaY < -12f
        else false
    if (!triggered) {
        scope.launch {
            dragY.animateTo(0f)
        }
        return
    }
    executeFlick(
        context = context,
        scope = scope,
        isFlicking = isFlicking,
        dragY = dragY,
        deckItems = deckItems,
        uris = uris,
        onFlick = onFlick,
        focusedIndex = focusedIndex,
        instant = false
    )
}
