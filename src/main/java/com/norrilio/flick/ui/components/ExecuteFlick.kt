package com.norrilio.flick.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Where a flicked card ends up: well above the deck, off screen. */
private const val FLICK_OUT_Y = -2400f

/**
 * Sends the deck: the card flies up (or jumps, when [instant]), [onFlick] gets the URIs, and the
 * deck is emptied and brought back to rest for the next files. Ignored while a flick runs or when
 * the deck is empty.
 */
fun executeFlick(
    context: Context,
    scope: CoroutineScope,
    isFlicking: MutableState<Boolean>,
    dragY: Animatable<Float, AnimationVector1D>,
    deckItems: SnapshotStateList<FlickCardItem>,
    uris: List<Uri>,
    onFlick: (List<Uri>, Boolean) -> Unit,
    focusedIndex: MutableIntState,
    instant: Boolean
) {
    if (isFlicking.value || uris.isEmpty()) return
    isFlicking.value = true
    scope.launch {
        try {
            if (instant) snapDragYTo(dragY, FLICK_OUT_Y) else dragY.animateTo(FLICK_OUT_Y, tween(220))
            onFlick(uris, instant)
            deckItems.clear()
            focusedIndex.intValue = 0
            resetDragY(dragY)
        } finally {
            isFlicking.value = false
        }
    }
}
