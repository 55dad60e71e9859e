package com.norrilio.flick.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.norrilio.flick.data.PairedPc
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Establishes and tears down a "Flick Turbo Link": the phone starts a
 * LocalOnlyHotspot and asks an already-authenticated PC to join it.
 *
 *   1. [establishTurboLink] is called with an existing LAN connection to the PC.
 *   2. Phone starts a [WifiManager.startLocalOnlyHotspot] session and reads its
 *      SSID + passphrase.
 *   3. Phone calls `/turbo/initiate` over the existing LAN connection carrying
 *      those credentials.
 *   4. PC joins the hotspot and broadcasts a `FLICK_TURBO_READY` UDP packet.
 *   5. [awaitTurboReadyBeacon] listens for that packet and returns the
 *      sender address, which becomes [TurboSession.turboIp].
 *   6. If the sequence does not finish within 12s, no session is returned so
 *      the caller stays on the LAN connection.
 */
object TurboLinkController {

    private const val TAG = "FlickTurbo"

    /** UDP port on which the PC's Turbo Link readiness beacon is received. */
    private const val TURBO_UDP_PORT = 45456

    private const val HANDSHAKE_TIMEOUT_MS = 12_000L

    /**
     * Outcome of a Turbo Link establishment attempt.
     *
     * @property session non-null when Turbo Link is fully established and the
     *   hotspot is running.
     * @property pcNeedsLanRecoveryWait true when the PC acknowledged the
     *   `/turbo/initiate` handshake but the Turbo Link was not established.
     */
    data class TurboEstablishResult(
        val session: TurboSession?,
        val pcNeedsLanRecoveryWait: Boolean,
    )

    /** Active Turbo session returned to the caller when fully established. */
    data class TurboSession(
        val turboIp: String,
        val sessionId: String,
        val ssid: String,
        val reservation: WifiManager.LocalOnlyHotspotReservation,
    ) {
        fun closeQuietly() {
            try { reservation.close() } catch (_: Exception) {}
        }
    }

    /**
     * Whether the permission the hotspot needs is currently granted.
     * `NEARBY_WIFI_DEVICES` on API 33+, or `ACCESS_FINE_LOCATION` on older releases.
     */
    fun hasRequiredPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.NEARBY_WIFI_DEVICES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** The permission name callers should request when [hasRequiredPermission] is false. */
    fun requiredPermissionName(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * Run the full Turbo Link establishment sequence against the PC reachable
     * at [lanIp].
     *
     * A single UDP listener bound to port 45456 is held for the whole
     * sequence: hotspot start -> `/turbo/initiate` -> readiness beacon -> ping.
     *
     * On success, the returned [TurboSession] holds the LocalOnlyHotspot
     * reservation until [teardown] is invoked.
     *
     * On failure after the PC accepted the handshake,
     * `pcNeedsLanRecoveryWait` is true.
     */
    suspend fun establishTurboLink(
        context: Context,
        lanIp: String,
        pc: PairedPc,
    ): TurboEstablishResult = withContext(Dispatchers.IO) {
        if (!hasRequiredPermission(context)) {
            return@withContext TurboEstablishResult(null, pcNeedsLanRecoveryWait = false)
        }

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
            as? WifiManager ?: return@withContext TurboEstablishResult(null, pcNeedsLanRecoveryWait = false)

        val reservationRef = AtomicReference<WifiManager.LocalOnlyHotspotReservation?>(null)
        val pcInitiated = AtomicBoolean(false)
        var udpSocket: DatagramSocket? = null
        var establishSucceeded = false

        try {
            // The entire Turbo sequence must fit inside one HANDSHAKE_TIMEOUT_MS window.
            val session = withTimeoutOrNull(HANDSHAKE_TIMEOUT_MS) {
                val sock = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    // Bind to all interfaces.
                    bind(InetSocketAddress(TURBO_UDP_PORT))
                    soTimeout = 150
                }
                udpSocket = sock

                val t0 = System.currentTimeMillis()

                // ── Step 1: Start LocalOnlyHotspot ──
                val reservation = startHotspotSuspending(wifiManager, reservationRef)
                if (reservation == null) {
                    Log.w(TAG, "LocalOnlyHotspot failed to start; falling back to LAN")
                    return@withTimeoutOrNull null
                }
                val credentials = extractCredentials(reservation)
                if (credentials == null) {
                    Log.w(TAG, "Could not extract LocalOnlyHotspot credentials; falling back to LAN")
                    return@withTimeoutOrNull null
                }
                val (ssid, passphrase) = credentials
                Log.i(TAG, "Hotspot started in ${System.currentTimeMillis() - t0}ms (ssid=$ssid)")

                // ── Step 2: Notify PC over the LAN connection ──
                // A session_id identifies this turbo link.
                val sessionId = UUID.randomUUID().toString()
                val initResult = FlickHttpClient.initiateTurbo(
                    lanIp, pc.port, pc.authToken, pc.pcSpkiPin,
                    ssid, passphrase, sessionId,
                )
                if (!initResult.getOrDefault(false)) {
                    val msg = initResult.exceptionOrNull()?.message
                    Log.w(TAG, "PC rejected or failed /turbo/initiate ($msg); falling back to LAN")
                    return@withTimeoutOrNull null
                }

                // PC acknowledged the handshake.
                pcInitiated.set(true)

                // ── Step 3: Wait for PC's Turbo Ready UDP beacon ──
                // Only packets matching session_id + pc_id are accepted.
                val turboIp = awaitTurboReadyBeacon(
                    sock,
                    expectedSessionId = sessionId,
                    expectedPcId = pc.pcId,
                )
                if (turboIp == null) {
                    Log.w(TAG, "Timed out waiting for FLICK_TURBO_READY UDP packet")
                    return@withTimeoutOrNull null
                }

                // ── Step 4: Ping the PC at the Turbo address ──
                // Up to 3 attempts, 150ms apart.
                var pingOk = false
                var lastPingErr: String? = null
                for (attempt in 1..3) {
                    val pingRes = FlickHttpClient.ping(
                        turboIp, pc.port, pc.authToken, pc.pcSpkiPin,
                        connectTimeoutMs = 950L,
                        readTimeoutMs = 1100L,
                    )
                    if (pingRes.isSuccess) {
                        pingOk = true
                        break
                    }
                    lastPingErr = pingRes.exceptionOrNull()?.message
                    delay(150)
                }
                if (!pingOk) {
                    Log.w(TAG, "mTLS ping to $turboIp failed after retries ($lastPingErr)")
                    runCatching {
                        FlickHttpClient.teardownTurbo(
                            turboIp, pc.port, pc.authToken, pc.pcSpkiPin, sessionId,
                        )
                    }
                    return@withTimeoutOrNull null
                }

                Log.i(TAG, "Turbo Link READY at $turboIp${System.currentTimeMillis() - t0}")
                establishSucceeded = true
                TurboSession(
                    turboIp = turboIp,
                    sessionId = sessionId,
                    ssid = ssid,
                    reservation = reservation,
                )
            }

            if (!establishSucceeded) {
                // Release the hotspot we started.
                reservationRef.getAndSet(null)?.let {
                    runCatching { it.close() }
                }
            }

            // The PC needs a LAN recovery wait only if it acknowledged turbo
            // and the link then failed.
            val pcNeedsWait = !establishSucceeded && pcInitiated.get()
            TurboEstablishResult(session, pcNeedsLanRecoveryWait = pcNeedsWait)
        } catch (e: Exception) {
            reservationRef.getAndSet(null)?.let { runCatching { it.close() } }
            TurboEstablishResult(null, pcNeedsLanRecoveryWait = pcInitiated.get())
        } finally {
            runCatching { udpSocket?.close() }
        }
    }

    /**
     * Tear down a Turbo Link: notify the PC and close our hotspot reservation.
     * Best-effort; errors are swallowed.
     */
    fun teardown(session: TurboSession?, pc: PairedPc) {
        if (session == null) return
        runCatching {
            FlickHttpClient.teardownTurbo(
                session.turboIp, pc.port, pc.authToken, pc.pcSpkiPin, session.sessionId,
            )
        }
        session.closeQuietly()
    }

    // ─────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────

    private suspend fun startHotspotSuspending(
        wifiManager: WifiManager,
        reservationRef: AtomicReference<WifiManager.LocalOnlyHotspotReservation?>,
    ): WifiManager.LocalOnlyHotspotReservation? = suspendCancellableCoroutine { cont ->
        try {
            wifiManager.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    if (cont.isActive) {
                        reservationRef.set(reservation)
                        cont.resume(reservation)
                    } else {
                        runCatching { reservation.close() }
                    }
                }
                override fun onStopped() {
                    if (cont.isActive) cont.resume(null)
                }
                override fun onFailed(reason: Int) {
                    Log.w(TAG, "LocalOnlyHotspot onFailed(reason=$reason)")
                    if (cont.isActive) cont.resume(null)
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            if (cont.isActive) cont.resume(null)
        } catch (e: IllegalStateException) {
            if (cont.isActive) cont.resume(null)
        } catch (e: Exception) {
            if (cont.isActive) cont.resume(null)
        }
        cont.invokeOnCancellation {
            reservationRef.getAndSet(null)?.let { runCatching { it.close() } }
        }
    }

    private fun extractCredentials(
        reservation: WifiManager.LocalOnlyHotspotReservation,
    ): Pair<String, String>? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cfg = reservation.softApConfiguration
            val ssid: String? = if (Build.VERSION.SDK_INT >= 33) {
                cfg.wifiSsid?.bytes?.let { String(it, Charsets.UTF_8) } ?: cfg.ssid
            } else {
                @Suppress("DEPRECATION") cfg.ssid
            }
            val key = cfg.passphrase
            if (!ssid.isNullOrEmpty() && !key.isNullOrEmpty()) return Pair(ssid, key)
        }
        @Suppress("DEPRECATION")
        val legacyCfg = reservation.wifiConfiguration
        val ssid = legacyCfg?.SSID?.trim(*charArrayOf())
        val key = legacyCfg?.preSharedKey?.trim(*charArrayOf())
        if (!ssid.isNullOrEmpty() && !key.isNullOrEmpty()) return Pair(ssid, key)
        return null
    }

    /**
     * Listen on an already-bound [DatagramSocket] for a `FLICK_TURBO_READY`
     * beacon matching [expectedSessionId] and [expectedPcId]. Returns the
     * sender IP or null after 10.4s.
     */
    private fun awaitTurboReadyBeacon(
        socket: DatagramSocket,
        expectedSessionId: String,
        expectedPcId: String,
    ): String? {
        val buf = ByteArray(2048)
        val packet = DatagramPacket(buf, buf.size)
        // The 150ms SO_TIMEOUT lets the deadline be re-checked often. The
        // outer watchdog caps the total sequence at 12s, so 10_400ms here
        // stays below it.
        val deadline = System.currentTimeMillis() + (HANDSHAKE_TIMEOUT_MS - 1600L)
        while (System.currentTimeMillis() < deadline) {
            try {
                socket.receive(packet)
                val data = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val json = JSONObject(data)
                if (json.optString("protocol") == "FLICK_TURBO_READY" &&
                    json.optString("session_id") == expectedSessionId &&
                    json.optString("pc_id") == expectedPcId
                ) {
                    val ip = packet.address?.hostAddress.orEmpty()
                    if (ip.isNotBlank()) return ip
                }
            } catch (_: SocketTimeoutException) {
                // 150ms window elapsed without a packet; just re-check deadline.
            } catch (_: Exception) {
                // ignore malformed packets
            }
        }
        return null
    }
}
