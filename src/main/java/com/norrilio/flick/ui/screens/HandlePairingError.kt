/*
 * Handles an exception thrown during pairing by clearing UI pairing state and signalling an error.
 */
package com.norrilio.flick.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norrilio.flick.service.HapticHelper

internal fun handlePairingError(
    context: Context,
    e: Exception,
    isPairing: MutableState<Boolean>,
    scanCompleted: MutableState<Boolean>
) {
    isPairing.value = false
    // Clearing scanCompleted lets the scanner accept another code.
    scanCompleted.value = false
    HapticHelper.triggerError(context, e.message ?: "Pairing error")
}
