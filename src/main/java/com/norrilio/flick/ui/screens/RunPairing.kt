/*
 * Parses a scanned QR payload, either a flick URI or a JSON object, pairs with the PC through
 * FlickHttpClient, and passes the outcome to handlePairingResult or handlePairingError. It must
 * run in a coroutine, and all UI state updates happen only after switching to the Main dispatcher.
 */
package com.norrilio.flick.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.network.FlickHttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun runPairing(
    qrContent: String,
    preferences: FlickPreferences,
    isPairing: MutableState<Boolean>,
    context: Context,
    onPairSuccess: () -> Unit,
    scanCompleted: MutableState<Boolean>
) {
    try {
        // On détecte par préfixe "flick://" OU contient "v=2".
        val isFlickUri = qrContent.startsWith("flick://pair") || qrContent.contains("v=2")
        
        val pairRes: Result<PairedPc> = if (isFlickUri) {
            // Format URI : flick://pair?ip={ip}&p={port}&pin={pin}&s={secret}&id={pcId}
            val uri = Uri.parse(qrContent)
            // Missing query parameters become empty strings, and a missing or non-numeric p falls
            // back to port 45455.
            val ip = uri.getQueryParameter("ip") ?: ""
            val port = uri.getQueryParameter("p")?.toIntOrNull() ?: 45455
            val pin = uri.getQueryParameter("pin") ?: ""
            val secret = uri.getQueryParameter("s") ?: ""
            val id = uri.getQueryParameter("id") ?: ""
            
            FlickHttpClient.pairV2(ip, port, pin, secret, id, preferences.getClientId(), preferences.getClientName())
        } else {
            // Format JSON
            val json = JSONObject(qrContent)
            val ip = json.getString("ip")
            val port = json.optInt("port", 45455)
            val token = json.optString("token", "")
            FlickHttpClient.pairWithToken(ip, port, preferences.getClientId(), preferences.getClientName(), token)
        }
        
        // Switches to Main because both handlers write Compose state and call UI callbacks.
        withContext(Dispatchers.Main) {
            handlePairingResult(pairRes, isPairing, preferences, context, onPairSuccess, scanCompleted)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            handlePairingError(context, e, isPairing, scanCompleted)
        }
    }
}
