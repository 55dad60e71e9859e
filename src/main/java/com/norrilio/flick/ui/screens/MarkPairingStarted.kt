/*
 * Raises the pairing flag; handlePairingResult or handlePairingError lowers it again.
 */
package com.norrilio.flick.ui.screens

import androidx.compose.runtime.MutableState

internal fun markPairingStarted(isPairing: MutableState<Boolean>) {
    isPairing.value = true
}
