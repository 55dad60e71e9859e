/*
 * Finds a reachable IPv4 address for a paired PC on the local network. It pings the last known IP
 * first, then the IP cached by the background discovery listener, then, if auto-update is enabled,
 * runs UDP broadcast probing followed by passive beacon sniffing. A beacon counts only if its
 * protocol and pc_id match, and for V2 beacons from a PC with a pair secret, only if its rolling
 * tag verifies. A discovered IP is stored only after a ping confirms it. The subnet helpers pack
 * IPv4 addresses into 32-bit Ints and compare masked prefixes, and the object keeps no mutable
 * state between calls.
 */
package com.norrilio.flick.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.norrilio.flick.crypto.KeystoreManager
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PcAutoRouter {
    /**
     * Probes are sent to this port, while the passive sniff binds DISCOVERY_PORT to receive beacon
     * broadcasts.
     */
    private const val DISCOVERY_PROBE_PORT = 45457
    private const val DISCOVERY_PORT = 45454
    /**
     * Encoded once and reused as the payload of every probe datagram.
     */
    private val PROBE_BYTES = "FLICK_PROBE".toByteArray(Charsets.UTF_8)

    private fun ipv4ToInt(addr: Inet4Address): Int {
        val b = addr.address
        return ((b[0].toInt() and 0xFF) shl 24) or
               ((b[1].toInt() and 0xFF) shl 16) or
               ((b[2].toInt() and 0xFF) shl 8) or
               (b[3].toInt() and 0xFF)
    }

    /**
     * The length is clamped to 0..32 and zero is special-cased, because Kotlin uses only the low
     * five bits of a shift count, so -1 shl 32 would give -1 instead of 0; /24 gives -1 shl 8 =
     * 0xFFFFFF00.
     */
    private fun prefixMask(prefixLen: Short): Int {
        val len = prefixLen.toInt().coerceIn(0, 32)
        return if (len == 0) 0 else (-1 shl (32 - len))
    }

    private fun isIpInSubnet(targetInt: Int, ifaceAddr: Inet4Address, prefixLen: Short): Boolean {
        val mask = prefixMask(prefixLen)
        return (targetInt and mask) == (ipv4ToInt(ifaceAddr) and mask)
    }

    /**
     * Returns true when the string is an IPv4 address inside the subnet of any up, non-loopback
     * interface. IPv6 input, unresolvable input or an enumeration failure gives false, and a
     * hostname goes through InetAddress.getByName, which may do a DNS lookup.
     */
    fun isIpInAnyLocalSubnet(ipStr: String): Boolean {
        val targetInt = try {
            val addr = InetAddress.getByName(ipStr) as? Inet4Address ?: return false
            ipv4ToInt(addr)
        } catch (e: Exception) {
            return false
        }

        return try {
            // getNetworkInterfaces may return null when the device has no interfaces; that is
            // treated as no match.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return false
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (ia in iface.interfaceAddresses) {
                    val addr = ia.address as? Inet4Address ?: continue
                    if (isIpInSubnet(targetInt, addr, ia.networkPrefixLength)) return true
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Like isIpInAnyLocalSubnet, but it only considers interfaces whose names start with ap,
     * swlan, softap, rndis, or wlan other than wlan0. wlan0 also counts when ConnectivityManager
     * lists no network with Wi-Fi transport.
     */
    fun isOnDirectHotspotSubnet(context: Context, targetIp: String): Boolean {
        val targetInt = try {
            val addr = InetAddress.getByName(targetIp) as? Inet4Address ?: return false
            ipv4ToInt(addr)
        } catch (e: Exception) {
            return false
        }

        // Stays false if the ConnectivityManager lookup throws, which makes wlan0 eligible below.
        var hasWifiSta = false
        try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val allNetworks = cm?.allNetworks
            if (cm != null && allNetworks != null) {
                for (net in allNetworks) {
                    val caps = cm.getNetworkCapabilities(net)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        hasWifiSta = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
        }

        return try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return false
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.lowercase()
                
                val isStaWlan0 = name == "wlan0"
                val isApOrTether = name.startsWith("ap") || 
                                   name.startsWith("swlan") || 
                                   name.startsWith("softap") || 
                                   name.startsWith("rndis") || 
                                   (name.startsWith("wlan") && !isStaWlan0)

                if (isApOrTether || (isStaWlan0 && !hasWifiSta)) {
                    for (ia in iface.interfaceAddresses) {
                        val addr = ia.address as? Inet4Address ?: continue
                        if (!addr.isLoopbackAddress && isIpInSubnet(targetInt, addr, ia.networkPrefixLength)) return true
                    }
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    private fun getAllBroadcastTargets(): List<Pair<Inet4Address?, InetAddress>> {
        val targets = mutableListOf<Pair<Inet4Address?, InetAddress>>()

        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            if (ifaces != null) {
                while (ifaces.hasMoreElements()) {
                    val iface = ifaces.nextElement()
                    if (!iface.isUp || iface.isLoopback) continue
                    for (ia in iface.interfaceAddresses) {
                        val addr = ia.address as? Inet4Address ?: continue
                        if (addr.isLoopbackAddress) continue
                        
                        val bcast = ia.broadcast ?: run {
                            val mask = prefixMask(ia.networkPrefixLength)
                            val bInt = ipv4ToInt(addr) or mask.inv()
                            InetAddress.getByAddress(
                                byteArrayOf(
                                    ((bInt ushr 24) and 0xFF).toByte(),
                                    ((bInt ushr 16) and 0xFF).toByte(),
                                    ((bInt ushr 8) and 0xFF).toByte(),
                                    (bInt and 0xFF).toByte()
                                )
                            )
                        }
                        targets.add(addr to bcast)
                    }
                }
            }
        } catch (e: Exception) {}

        try { targets.add(null to InetAddress.getByName("255.255.255.255")) } catch (e: Exception) {}
        return targets
    }

    /**
     * Decodes only packet.length bytes, since the receive buffer is reused. Malformed JSON throws,
     * and both receive loops catch and ignore it. V1 beacons, and PCs with an empty pair secret,
     * skip the tag check and need only a matching protocol and pc_id.
     */
    private fun parseVerifiedBeacon(
        packet: DatagramPacket,
        pc: PairedPc,
        clientId: String
    ): String? {
        val data = packet.data
        val length = packet.length
        val rawPayload = String(data, 0, length, Charsets.UTF_8)
        val json = JSONObject(rawPayload)
        
        val proto = json.optString("protocol")
        val pcId = json.optString("pc_id")
        if ((proto != "FLICK_DISCOVERY_V2" && proto != "FLICK_DISCOVERY_V1") || pcId != pc.pcId) return null

        if (proto == "FLICK_DISCOVERY_V2" && pc.pairSecret.isNotEmpty()) {
            val authTag = json.optString("auth_tag")
            val authTagsMap = mutableMapOf<String, String>()
            val authTagsObj = json.optJSONObject("auth_tags")
            if (authTagsObj != null) {
                authTagsObj.keys().forEach { k -> authTagsMap[k] = authTagsObj.optString(k) }
            }

            val isTagValid = KeystoreManager.verifyRollingBeaconTag(
                pc.pairSecret, pc.pcId, authTag, authTagsMap, clientId
            )
            if (!isTagValid) return null
        }

        // A missing sender address yields null rather than an empty string.
        val sourceIp = packet.address?.hostAddress ?: ""
        return sourceIp.takeIf { it.isNotEmpty() }
    }

    /**
     * Resolves the current IP of a paired PC:
     *
     * Last known IP: pinged first, then the latest IP seen by the background discovery listener.
     * Active Probe (bind-aware): up to 3 rounds of probes to every broadcast target, waiting 250ms for a beacon reply.
     * Passive Sniff (1200ms): listens for beacon broadcasts on port 45454.
     * Verification: a ping confirms the discovered IP before it is stored.
     * Falls back to the last known IP, or null if there is none.
     */
    suspend fun resolveTargetIp(context: Context, pc: PairedPc): String? = withContext(Dispatchers.IO) {
        val prefs = FlickPreferences(context)

        // 1. Fast path: ping the last known IP, with a longer timeout when it is on a local subnet.
        if (pc.lastKnownIp.isNotBlank()) {
            // A last known IP on a local subnet gets 550 ms for connect and for read; any other IP
            // gets 250 ms.
            val stableTimeout = if (isIpInAnyLocalSubnet(pc.lastKnownIp)) 550L else 250L
            val fastPing = FlickHttpClient.ping(pc.lastKnownIp, pc.port, pc.authToken, pc.pcSpkiPin, connectTimeoutMs = stableTimeout, readTimeoutMs = stableTimeout)
            if (fastPing.isSuccess) return@withContext pc.lastKnownIp
        }

        // 2. Live Discovery Cache (IP last seen by the passive background listener)
        val liveIp = UdpDiscoveryListener.getLatestPcIp(pc.pcId)
        // Skipped when it equals the last known IP, since that address was already pinged in step
        // 1.
        if (!liveIp.isNullOrBlank() && liveIp != pc.lastKnownIp) {
            val livePing = FlickHttpClient.ping(liveIp, pc.port, pc.authToken, pc.pcSpkiPin, connectTimeoutMs = 500L, readTimeoutMs = 500L)
            if (livePing.isSuccess) {
                // Persisting the address lets the fast path of a later call succeed, although the
                // fallback at the end of this call still reads pc.lastKnownIp.
                prefs.updateLastKnownIp(pc.pcId, liveIp)
                return@withContext liveIp
            }
        }

        // 3. Dynamic Discovery (only when auto-update of the IP is enabled)
        if (prefs.isAutoUpdateIpEnabled()) {
            // The lock is not reference-counted, so the single release in the finally block frees
            // it. If creating or acquiring it throws, discovery continues without it.
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val multicastLock = try {
                wm?.createMulticastLock("FlickAutoRouterLock")?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (e: Exception) { null }

            var discoveredIp: String? = null
            try {
                val broadcastTargets = getAllBroadcastTargets()

                // Bound to an ephemeral port; replies to probes sent from it are read here, with
                // each receive waiting at most 250 ms.
                val probeSocket = DatagramSocket()
                probeSocket.broadcast = true
                probeSocket.soTimeout = 250

                try {
                    // One 4096-byte buffer and one packet are reused for every receive in this
                    // step.
                    val buf = ByteArray(4096)
                    val packet = DatagramPacket(buf, buf.size)

                    // Step A: Active probing
                    for (attempt in 0 until 3) {
                        for ((localV4, bcastAddr) in broadcastTargets) {
                            try {
                                // Send from generic socket
                                probeSocket.send(DatagramPacket(PROBE_BYTES, PROBE_BYTES.size, bcastAddr, DISCOVERY_PROBE_PORT))
                                // Send explicitly bound socket for strict interface routing
                                if (localV4 != null) {
                                    // This extra copy leaves from the interface's own address. The
                                    // socket is closed right after sending, and send errors for
                                    // one target are swallowed so the remaining targets are still
                                    // probed.
                                    DatagramSocket(InetSocketAddress(localV4, 0)).use { sock ->
                                        sock.broadcast = true
                                        sock.send(DatagramPacket(PROBE_BYTES, PROBE_BYTES.size, bcastAddr, DISCOVERY_PROBE_PORT))
                                    }
                                }
                            } catch (_: Exception) {}
                        }

                        val batchEnd = System.currentTimeMillis() + 250
                        // Packets that are foreign, unverified or malformed are ignored until the
                        // batch deadline, while a receive timeout ends the round at once.
                        while (System.currentTimeMillis() < batchEnd) {
                            try {
                                probeSocket.receive(packet)
                                val sourceIp = parseVerifiedBeacon(packet, pc, prefs.getClientId())
                                if (sourceIp != null) {
                                    discoveredIp = sourceIp
                                    break
                                }
                            } catch (_: SocketTimeoutException) { break } catch (_: Exception) {}
                        }
                        // A verified beacon stops the remaining rounds.
                        if (discoveredIp != null) break
                    }
                } finally {
                    probeSocket.close()
                }

                // Step B: Passive sniffing (1200ms)
                if (discoveredIp == null) {
                    // reuseAddress only takes effect before binding, which is why the socket is
                    // created unbound with DatagramSocket(null). If binding to DISCOVERY_PORT
                    // throws, the passive step is skipped.
                    val passiveSocket = try {
                        DatagramSocket(null).apply {
                            reuseAddress = true
                            broadcast = true
                            bind(InetSocketAddress(DISCOVERY_PORT))
                            soTimeout = 1200
                        }
                    } catch (e: Exception) { null }

                    if (passiveSocket != null) {
                        try {
                            val buf = ByteArray(4096)
                            val packet = DatagramPacket(buf, buf.size)
                            // The deadline bounds the loop, but a receive started just before it
                            // can still wait up to its own 1200 ms timeout.
                            val globalDeadline = System.currentTimeMillis() + 1200
                            while (System.currentTimeMillis() < globalDeadline) {
                                try {
                                    passiveSocket.receive(packet)
                                    val sourceIp = parseVerifiedBeacon(packet, pc, prefs.getClientId())
                                    if (sourceIp != null) {
                                        discoveredIp = sourceIp
                                        break
                                    }
                                } catch (_: SocketTimeoutException) { break } catch (_: Exception) {}
                            }
                        } finally {
                            passiveSocket.close()
                        }
                    }
                }
            } finally {
                // Runs even if discovery threw, and release errors are swallowed so they cannot
                // replace the result.
                try { if (multicastLock?.isHeld == true) multicastLock.release() } catch (_: Exception) {}
            }

            // Authoritative verification
            if (discoveredIp != null) {
                // A discovered address is stored and returned only if a ping with 400 ms timeouts
                // succeeds; otherwise control falls through to the fallback.
                val verifyResult = FlickHttpClient.ping(discoveredIp, pc.port, pc.authToken, pc.pcSpkiPin, connectTimeoutMs = 400L, readTimeoutMs = 400L)
                if (verifyResult.isSuccess) {
                    prefs.updateLastKnownIp(pc.pcId, discoveredIp)
                    return@withContext discoveredIp
                }
            }
        }

        // Returns the stored IP even when every check failed, and null only when the PC has no
        // last known IP.
        if (pc.lastKnownIp.isNotBlank()) return@withContext pc.lastKnownIp
        null
    }
}
