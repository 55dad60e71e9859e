/*
 * Receives UDP broadcast announcements from PCs, parses each datagram as JSON, and keeps the
 * accepted ones in a map keyed by pc_id that is exposed as a StateFlow. startListening launches a
 * single receive loop on the IO dispatcher and records its job and socket. stopListening cancels
 * that job and closes the socket, which unblocks the loop's receive call. Each accepted packet
 * publishes the same snapshot to this instance's flow and to the companion's shared flow, so the
 * shared map holds whatever the last listener to receive a packet wrote.
 */
package com.norrilio.flick.network

import com.norrilio.flick.data.DiscoveredPc
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class UdpDiscoveryListener {
    /**
     * Set by startListening and cleared by stopListening; the loop's finally block clears socket
     * only while it still refers to that loop's own socket.
     */
    private var job: Job? = null
    private var socket: DatagramSocket? = null

    private val _discoveredPcs = MutableStateFlow<Map<String, DiscoveredPc>>(emptyMap())
    val discoveredPcs: StateFlow<Map<String, DiscoveredPc>> = _discoveredPcs.asStateFlow()

    fun startListening(scope: CoroutineScope, port: Int = 45454) {
        // A call made while a loop is still running is ignored, so its port argument has no
        // effect.
        if (job?.isActive == true) return
        
        job = scope.launch(Dispatchers.IO) {
            var sock: DatagramSocket? = null
            try {
                // Created unbound so that reuseAddress can be set before bind takes effect.
                sock = DatagramSocket(null)
                sock.reuseAddress = true
                sock.broadcast = true
                sock.bind(InetSocketAddress(port))
                // The 2-second timeout makes receive return regularly, so isActive is checked
                // again after cancellation.
                sock.soTimeout = 2000
                socket = sock
                
                // One buffer is reused for every packet; a datagram longer than 4096 bytes is
                // truncated to that length.
                val buffer = ByteArray(4096)
                while (isActive) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        sock.receive(packet)
                        val msg = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        val json = JSONObject(msg)
                        
                        val protocol = json.optString("protocol")
                        if (protocol == "FLICK_DISCOVERY_V2" || protocol == "FLICK_DISCOVERY_V1") {
                            // getString throws when pc_id or pc_name is missing, and the inner
                            // catch then drops the packet.
                            val pcId = json.getString("pc_id")
                            val rawPcName = json.getString("pc_name")
                            val pcName = rawPcName.take(32)
                            // https_port is preferred, then http_port, then 45455; for example
                            // {"http_port":8080} yields 8080.
                            val httpPort = json.optInt("https_port", json.optInt("http_port", 45455))
                            val version = json.optString("version", "2.0.0")
                            val authTag = json.optString("auth_tag", "")
                            
                            val authTagsObj = json.optJSONObject("auth_tags")
                            val authTags = mutableMapOf<String, String>()
                            if (authTagsObj != null) {
                                authTagsObj.keys().forEach { key ->
                                    authTags[key] = authTagsObj.optString(key)
                                }
                            }
                            
                            val packetSourceIp = packet.address?.hostAddress ?: ""
                            
                            // A port such as 80, outside 1024..65535, causes the whole
                            // announcement to be dropped.
                            if (packetSourceIp.isNotBlank() && httpPort in 1024..65535) {
                                val now = System.currentTimeMillis()
                                
                                val discovered = DiscoveredPc(
                                    pcId,
                                    pcName,
                                    packetSourceIp,
                                    httpPort,
                                    version,
                                    now,
                                    authTag,
                                    authTags
                                )
                                
                                // Changes are made on a copy, so a map that has already been
                                // published is never mutated.
                                val currentMap = _discoveredPcs.value.toMutableMap()
                                // Cap the map at 32 entries, evicting the one seen longest ago
                                if (currentMap.size >= 32 && !currentMap.containsKey(pcId)) {
                                    val oldest = currentMap.minByOrNull { it.value.timestamp }?.key
                                    if (oldest != null) {
                                        currentMap.remove(oldest)
                                    }
                                }
                                
                                currentMap[pcId] = discovered
                                _discoveredPcs.value = currentMap
                                // The shared map is overwritten with this listener's map rather
                                // than merged with it.
                                _globalDiscoveredPcs.value = currentMap
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        // Continue loop
                    } catch (e: Exception) {
                        // Ignore malformed packets
                    }
                }
            } catch (e: Exception) {
                // Ignore socket errors
            } finally {
                // Also reached when stopListening closes the socket, because receive then throws
                // and the outer catch ends the loop.
                // Only this listener's own socket is closed; a newer listener's socket is left open.
                sock?.close()
                if (socket === sock) socket = null
            }
        }
    }

    fun stopListening() {
        // Cancelling alone does not interrupt a blocked receive; closing the socket makes receive
        // throw, so the loop ends without waiting for the timeout.
        job?.cancel()
        job = null
        try {
            socket?.close()
        } catch (_: Exception) {}
        socket = null
    }

    companion object {
        private val _globalDiscoveredPcs = MutableStateFlow<Map<String, DiscoveredPc>>(emptyMap())
        val globalDiscoveredPcs: StateFlow<Map<String, DiscoveredPc>> = _globalDiscoveredPcs.asStateFlow()
        
        fun getLatestPcIp(pcId: String): String? {
            // Returns null when no listener has published this pc_id.
            return _globalDiscoveredPcs.value[pcId]?.ip
        }
    }
}
