/*
 * Draws each paired PC's status card and runs the health check that feeds it.
 * HardwareTelemetryCard treats onlineState and uploadState as belonging to the active PC only, so
 * a non-active card shows STANDBY and no upload. checkPcHealth fills the shared state holders from
 * a coroutine: it sets isPingingState, which makes the active card show CHECKING… and spin its
 * badge. It then looks up the address, pings on the IO dispatcher, stores the resulting
 * PcOnlineState, and reloads the active PC from preferences. The pinging flag is cleared in
 * finally, so the card leaves CHECKING… even when the check fails.
 */
package com.norrilio.flick.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.data.PcOnlineState
import com.norrilio.flick.network.FlickHttpClient
import com.norrilio.flick.network.PcAutoRouter
import com.norrilio.flick.service.ActiveUploadState
import com.norrilio.flick.ui.components.ScallopedDeviceBadge
import com.norrilio.flick.ui.components.formatBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One PC's card: name, address, online state and ping time, hotspot-direct, the running upload. */
@Composable
fun HardwareTelemetryCard(
    pc: PairedPc,
    isActive: Boolean,
    onlineState: PcOnlineState,
    uploadState: ActiveUploadState,
    isPinging: Boolean,
    onPingClick: () -> Unit
) {
    // The health state belongs to the active PC, so other cards don't claim it.
    val isOnline = isActive && onlineState.isOnline
    // The primary-colored border marks the active PC, and the other cards use the outline color.
    Surface(
        modifier = Modifier.fillMaxWidth().border(
            1.dp,
            if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            RoundedCornerShape(24.dp)
        ),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The badge spins only on the active card, while a check or an upload is running.
                ScallopedDeviceBadge(
                    isOnline = isOnline,
                    isSpinning = isActive && (isPinging || uploadState.isUploading),
                    onClick = onPingClick
                )
                Column(Modifier.weight(1f)) {
                    Text(pc.pcName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.onSurface)
                    Text(
                        "${pc.lastKnownIp}:${pc.port}",
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The order of the branches matters: a non-active card is always STANDBY, and
                    // a running check hides the previous online or offline result.
                    Text(
                        when {
                            !isActive -> "STANDBY"
                            isPinging -> "CHECKING…"
                            // For example, a 12 ms ping over the phone's hotspot reads "ONLINE ·
                            // 12 ms · HOTSPOT DIRECT".
                            isOnline -> "ONLINE · ${onlineState.pingMs} ms" + if (onlineState.isHotspotDirect) " · HOTSPOT DIRECT" else ""
                            else -> "OFFLINE"
                        },
                        style = MaterialTheme.typography.labelMedium,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = if (isOnline) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // An upload is shown only on the active card, because UploadManager sends to the
            // active PC.
            if (isActive && uploadState.isUploading) {
                // fileIndex is 0-based, so the first of three files reads (1/3). The speed goes
                // through formatBytes, so 1,572,864 B/s reads 1.5 MB/s.
                Text(
                    "SENDING ${uploadState.fileName} (${uploadState.fileIndex + 1}/${uploadState.fileCount})" +
                        (if (uploadState.isTurbo) " · TURBO" else "") + " · ${formatBytes(uploadState.speedBps)}/s",
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1
                )
                // A totalBytes of -1 means unknown and 0 would divide by zero, so both get the
                // indeterminate bar.
                if (uploadState.totalBytes > 0) {
                    // For example, 5 MB sent of 20 MB gives 0.25. coerceIn holds the bar at full
                    // if more bytes are reported than expected.
                    LinearProgressIndicator(
                        progress = { (uploadState.bytesSent.toFloat() / uploadState.totalBytes).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Re-checks the active PC: finds its address (PcAutoRouter), pings it, and fills the online state.
 * The PC is read back afterwards, since the routing may have stored a new address.
 */
fun checkPcHealth(
    scope: CoroutineScope,
    activePcState: MutableState<PairedPc?>,
    isPingingState: MutableState<Boolean>,
    context: Context,
    preferences: FlickPreferences,
    onlineStateState: MutableState<PcOnlineState>
) {
    // Without an active PC, nothing is checked and the state is left as it was.
    val pc = activePcState.value ?: return
    // A check already running is not doubled. The flag is set before the launch, so a second tap
    // in the same frame is also ignored.
    if (isPingingState.value) return
    isPingingState.value = true
    scope.launch {
        try {
            val state = withContext(Dispatchers.IO) {
                val ip = PcAutoRouter.resolveTargetIp(context, pc)
                // An unresolved address or a failed ping both give null and end in the offline
                // state.
                val ping = ip?.let { FlickHttpClient.ping(it, pc.port, pc.authToken, pc.pcSpkiPin).getOrNull() }
                // The hotspot flag is set only on a successful ping, based on the address that was
                // actually reached.
                ping?.copy(isHotspotDirect = PcAutoRouter.isOnDirectHotspotSubnet(context, ip)) ?: PcOnlineState(isOnline = false)
            }
            onlineStateState.value = state
            // Reloads the active PC so the card shows any address that resolveTargetIp stored.
            activePcState.value = preferences.getActivePc()
        } finally {
            // Cleared in finally, so an exception or cancellation cannot leave the card stuck on
            // CHECKING… or block later checks.
            isPingingState.value = false
        }
    }
}
