/*
 * Checks, under Robolectric and with the PC from the StandIns rule, how a paired PC that has moved
 * is found again, how rolling beacon tags are verified, and how the UDP discovery listener filters
 * and caps what it hears. The tests share the `prefs` store. movedPc saves the PC it builds, and
 * the assertions on getActivePc read that same saved entry after resolveTargetIp has updated it.
 */
package com.norrilio.flick

import com.norrilio.flick.crypto.KeystoreManager
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.network.PcAutoRouter
import com.norrilio.flick.network.UdpDiscoveryListener
import com.norrilio.flick.stubs.PcStandIn
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under LAN pairing and PC health: finding a paired PC again, beacon tags, and the discovery listener. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryAndRoutingTest {
    @get:Rule val standIns = StandIns()
    /**
     * A getter, so `pc` is read from the rule on every access rather than once when the test
     * object is built.
     */
    private val pc get() = standIns.pc

    /** The stand-in as paired over v2 at an address it has left (nothing listens at 127.0.0.5). */
    private fun movedPc(secret: String = pc.pairSecret) =
        PairedPc(pc.pcId, pc.pcName, "127.0.0.5", pc.port, pcSpkiPin = "", pairSecret = secret).also { prefs.savePairedPc(it) }

    @Test
    fun aMovedPcIsFoundAgainThroughAVerifiedBeaconOnly() {
        // Resolving the moved PC returns the address announced by its verified beacon. It also
        // writes that address back into the stored active PC's lastKnownIp, as the next assertion
        // checks.
        val moved = movedPc()
        assertEquals(pc.address, runBlocking { PcAutoRouter.resolveTargetIp(appContext, moved) })
        assertEquals(pc.address, prefs.getActivePc()!!.lastKnownIp)

        // A beacon whose tag doesn't verify is ignored: the stale address stands.
        val unverified = movedPc(secret = "another secret")
        assertEquals("127.0.0.5", runBlocking { PcAutoRouter.resolveTargetIp(appContext, unverified) })
        assertEquals("127.0.0.5", prefs.getActivePc()!!.lastKnownIp)

        // With auto IP update off, no discovery is tried.
        prefs.setAutoUpdateIpEnabled(false)
        // The secret is right again here, so only the disabled setting accounts for the stale
        // address being returned.
        assertEquals("127.0.0.5", runBlocking { PcAutoRouter.resolveTargetIp(appContext, movedPc()) })
    }

    @Test
    fun rollingTagsHoldForAdjacentWindowsAndPerClient() {
        // Tags follow 30-second windows: the window number is Unix seconds divided by 30. For
        // example, 1,000,000,020 s gives window 33,333,334.
        val now = System.currentTimeMillis() / 1000 / 30
        // The expected tag is PcStandIn.hmacHex under the secret, over the window number in
        // decimal followed by the pcId.
        fun tag(window: Long) = PcStandIn.hmacHex("s3cret", "$window${pc.pcId}".toByteArray())
        // The last argument is this client's id. The map holds per-client tags keyed by client id.
        fun verify(tag: String, tags: Map<String, String>? = null) = KeystoreManager.verifyRollingBeaconTag("s3cret", pc.pcId, tag, tags, "me")
        assertTrue(verify(tag(now)))
        // The previous window still verifies, and hex case does not matter. Two windows back, on
        // the next line, is rejected.
        assertTrue(verify(tag(now - 1).uppercase()))
        assertFalse(verify(tag(now - 2)))
        // With an empty plain tag, the next window verifies through the map entry for "me". An
        // entry for another client does not count.
        assertTrue(verify("", mapOf("me" to tag(now + 1))))
        assertFalse(verify("", mapOf("someone else" to tag(now))))
        // An empty secret makes verification pass whatever tag is given.
        assertTrue(KeystoreManager.verifyRollingBeaconTag("", pc.pcId, "anything", null, "me"))
    }

    @Test
    fun discoveryListenerKeepsValidBeaconsOnlyAndAtMost32() {
        val listener = UdpDiscoveryListener()
        // SupervisorJob keeps a failing child from cancelling the scope. The scope itself is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val port = 45460
        fun beacon(id: String, vararg extra: Pair<String, Any>) = JSONObject().put("protocol", "FLICK_DISCOVERY_V2").put("pc_id", id)
            .put("pc_name", "PC $id").apply { extra.forEach { (k, v) -> put(k, v) } }
        fun send(json: JSONObject) = DatagramSocket().use {
            val bytes = json.toString().toByteArray()
            it.send(DatagramPacket(bytes, bytes.size, InetSocketAddress("127.0.0.1", port)))
        }
        // Polls every 20 ms for up to 5 s. It returns quietly on timeout and leaves the following
        // assertion to report the failure.
        fun waitFor(condition: () -> Boolean) { val end = System.currentTimeMillis() + 5000; while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20) }
        try {
            listener.startListening(scope, port)
            // Gives the listener time to bind first, because a datagram sent to an unbound UDP
            // port is simply lost.
            Thread.sleep(300)
            // Four cases: an https_port of 80, a missing pc_name and an unknown protocol must each
            // be dropped. A V1 beacon is kept, with its port taken from http_port.
            send(beacon("low-port", "https_port" to 80))
            send(beacon("no-name").apply { remove("pc_name") })
            send(JSONObject().put("protocol", "OTHER").put("pc_id", "other").put("pc_name", "x"))
            send(beacon("v1", "protocol" to "FLICK_DISCOVERY_V1", "http_port" to 50000))
            // v1 is sent last, so once it appears the three earlier beacons have had their chance
            // to be added.
            waitFor { "v1" in listener.discoveredPcs.value }
            assertEquals(setOf("v1"), listener.discoveredPcs.value.keys)
            assertEquals(50000, listener.discoveredPcs.value.getValue("v1").port)
            // 32 new ids plus v1 would make 33 entries. The 3 ms gaps give each later beacon a
            // later time, so v1, seen longest ago, is the one evicted to hold the cap at 32.
            for (i in 1..32) { send(beacon("pc$i")); Thread.sleep(3) }
            waitFor { "pc32" in listener.discoveredPcs.value }
            assertEquals(32, listener.discoveredPcs.value.size)
            assertFalse("v1" in listener.discoveredPcs.value) // the one seen longest ago made room
        } finally {
            // Runs even when an assertion fails, so the listener and its IO coroutine do not
            // outlive the test.
            listener.stopListening()
            scope.cancel()
        }
    }
}
