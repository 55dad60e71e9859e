/*
 * Applies a pairing Result on the UI side: success stores the PC as active, signals success and
 * runs the callback, while failure re-enables scanning and signals the error.
 */
package com.norrilio.flick.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.service.HapticHelper

internal fun handlePairingResult(
    pairRes: Result<PairedPc>,
    isPairing: MutableState<Boolean>,
    preferences: FlickPreferences,
    context: Context,
    onPairSuccess: () -> Unit,
    scanCompleted: MutableState<Boolean>
) {
    // Cleared first, so pairing ends whichever branch runs.
    isPairing.value = false
    if (pairRes.isSuccess) {
        val pc = pairRes.getOrThrow()
        preferences.savePairedPc(pc, setAsActive = true)
        preferences.setActivePcId(pc.pcId)
        HapticHelper.triggerPairSuccess(context, pc.pcName)
        onPairSuccess()
    } else {
        // Réinitialise l'état du scan pour permettre un nouveau scan.
        scanCompleted.value = false
        // Uses a fixed text when the failure carries no message.
        HapticHelper.triggerError(context, pairRes.exceptionOrNull()?.message ?: "Pairing failed")
    }
}
