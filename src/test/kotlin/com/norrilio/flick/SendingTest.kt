/*
 * Tests sending from the deck: files picked into it and flicked by button, shake or swipe; the
 * upload headers the PC receives; recording a refused upload; and the Turbo Link path for large
 * batches, including its fallbacks. Test files are written into a TemporaryFolder, and
 * TestFiles.add turns each into the Uri that pickIntoDeck hands to the activity.
 * ShadowLocalOnlyHotspot is installed through @Config, and its `closed` counter shows the hotspot
 * was released. establishTurbo runs the handshake on IO while the test thread keeps idling the
 * main looper.
 */
package com.norrilio.flick

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.network.TurboLinkController
import com.norrilio.flick.service.UploadManager
import com.norrilio.flick.stubs.PcStandIn
import com.norrilio.flick.stubs.ShadowLocalOnlyHotspot
import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Files picked, flicked and uploaded, over Turbo Link when big; and their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocalOnlyHotspot::class])
class SendingTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val tmp = TemporaryFolder()
    private val pc get() = standIns.pc

    /**
     * Writes the bytes to a fresh temp file and returns the Uri that TestFiles.add gives for it.
     */
    private fun file(name: String, bytes: ByteArray) = TestFiles.add(tmp.newFile(name).apply { writeBytes(bytes) })

    private fun pickIntoDeck(vararg uris: Uri) {
        app.onNodeWithContentDescription("Transmit Files").performScrollTo().performClick()
        app.pickFiles(*uris)
        // The deck header counts the picked files, so waiting for it confirms all were added.
        app.waitForText("DECK · ${uris.size} FILE(S)", substring = true)
    }

    @Test
    fun picksFilesAndFlicksThemToThePc() {
        standIns.pairOverHttp()
        app.reloadHome()
        // A real 16×16 PNG, so photo.png carries image content whose hash is checked below.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        pickIntoDeck(file("photo.png", png), file("notes.txt", "hello PC".toByteArray()))
        app.onNodeWithText("photo.png").assertExists()
        app.onNodeWithContentDescription("Flick to PC").performScrollTo().performClick()
        app.waitForToast("Sent 2 file(s) to ${pc.pcName}")

        assertEquals(listOf("photo.png", "notes.txt"), pc.uploads.map { it.fileName })
        // The digests the PC computed match those of the source bytes, in pick order.
        assertEquals(listOf(PcStandIn.sha256Hex(png), PcStandIn.sha256Hex("hello PC".toByteArray())), pc.uploads.map { it.sha256 })
        val headers = pc.uploads.map { it.headers }
        // One batch: indexes 0 and 1 of a total of 2, all sharing one x-batch-id. With no mode
        // chosen, x-clipboard-mode is DEFAULT.
        assertEquals(listOf("0", "1"), headers.map { it["x-batch-index"] })
        assertEquals(listOf("2", "2"), headers.map { it["x-batch-total"] })
        assertEquals(1, headers.map { it["x-batch-id"] }.toSet().size)
        assertEquals(listOf("image/png", "text/plain"), headers.map { it["x-mime-type"] })
        assertEquals(listOf("DEFAULT", "DEFAULT"), headers.map { it["x-clipboard-mode"] })
        app.waitForText("notes.txt")
        val records = prefs.getRecentTransfers()
        // Recent transfers are newest first, so the second file sent leads.
        assertEquals(listOf("notes.txt", "photo.png"), records.map { it.fileName })
        assertTrue(records.all { it.success })
    }

    @Test
    fun sendsABigBatchOverTurboLinkAndTearsItDown() {
        standIns.pairOverHttp()
        app.reloadHome()
        // Without this permission no Turbo session is attempted, as the fallback test shows.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // Read before sending, so the assertion at the end counts only this send's close.
        val closedBefore = ShadowLocalOnlyHotspot.closed.get()
        // A sparse file of exactly TURBO_THRESHOLD_BYTES, which this test expects to go over Turbo
        // Link.
        val big = tmp.newFile("big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(FlickPreferences.TURBO_THRESHOLD_BYTES) } }
        pickIntoDeck(TestFiles.add(big))
        app.onNodeWithContentDescription("Flick to PC").performScrollTo().performClick()
        // Waits on the PC's teardown record, with a long limit that covers the hotspot handshake
        // and the transfer.
        app.waitFor(60_000) { pc.turboTeardowns.isNotEmpty() }
        app.waitForToast("Sent 1 file(s)")
        val upload = pc.uploads.single()
        // The upload arrived at the Turbo address, not the LAN one.
        assertEquals(pc.turboAddress, upload.arrivedAt)
        assertEquals(FlickPreferences.TURBO_THRESHOLD_BYTES, upload.bytes)
        // Every Turbo session the PC opened was torn down, and the hotspot was closed exactly
        // once.
        assertEquals(pc.turboSessions, pc.turboTeardowns)
        assertEquals(closedBefore + 1, ShadowLocalOnlyHotspot.closed.get())
    }

    @Test
    fun anUploadThePcRefusesIsRecordedAsFailed() {
        // The PC knows this client by a different token than the stored one, so it refuses the
        // upload.
        pc.pairedClients[prefs.getClientId()] = "the issued token"
        prefs.savePairedPc(PairedPc(pc.pcId, pc.pcName, pc.address, pc.port, authToken = "another token"))
        // Called directly, without the UI. The refusal must still be recorded, as a failed
        // transfer.
        runBlocking { UploadManager.sendFiles(appContext, listOf(file("refused.txt", "x".toByteArray()))) }
        assertFalse(prefs.getRecentTransfers().single().success)
        assertTrue(pc.uploads.isEmpty())
    }

    /** Runs the Turbo handshake off the main thread, which has to run the hotspot's callback meanwhile. */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private fun establishTurbo(whileWaiting: () -> Unit = {}): TurboLinkController.TurboEstablishResult {
        // Read here so the coroutine works on the active PC as currently saved.
        val paired = prefs.getActivePc()!!
        val result = GlobalScope.async(Dispatchers.IO) { TurboLinkController.establishTurboLink(appContext, pc.address, paired) }
        // Each turn idles the main looper, runs whileWaiting, then sleeps 20 ms, until the
        // handshake finishes.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            whileWaiting()
            Thread.sleep(20)
        }
        // The Deferred is complete at this point, so getCompleted returns its result or rethrows
        // its failure.
        return result.getCompleted()
    }

    @Test
    fun turboFallsBackWithoutPermissionOrWhenThePcRefusesOrNoReadyBeaconMatches() {
        standIns.pairOverHttp()
        // Without NEARBY_WIFI_DEVICES there is no session, and the PC is never contacted.
        val denied = establishTurbo()
        assertNull(denied.session)
        assertTrue(pc.turboSessions.isEmpty()) // the PC was never asked

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // The PC declines: no session, and no wait for the PC to return to the LAN is requested.
        pc.acceptTurbo = false
        val refused = establishTurbo()
        assertNull(refused.session)
        assertFalse(refused.pcNeedsLanRecoveryWait)

        pc.acceptTurbo = true
        // The PC accepts but never joins the hotspot, so only the READY beacons sent by hand below
        // reach the phone.
        pc.joinHotspot = false
        var sent = false
        // Once the PC has a session, sends two READY beacons. One has the right session id but
        // another pc_id; the other has the right pc_id but another session id. Neither may match.
        val unmatched = establishTurbo {
            val session = pc.turboSessions.firstOrNull()
            if (session != null && !sent) {
                sent = true
                for ((sid, id) in listOf(session to "another-pc", "another-session" to pc.pcId)) {
                    val bytes = JSONObject().put("protocol", "FLICK_TURBO_READY").put("session_id", sid).put("pc_id", id).toString().toByteArray()
                    // Sent from the Turbo address to the phone's Turbo target, so only the ids in
                    // the payload can cause rejection.
                    DatagramSocket(InetSocketAddress(pc.turboAddress, 0)).use { it.send(DatagramPacket(bytes, bytes.size, pc.phoneTurboTarget)) }
                }
            }
        }
        assertTrue(sent)
        assertNull(unmatched.session)
        // An accepted request with no matching READY asks the caller to wait for the PC back on
        // the LAN.
        assertTrue(unmatched.pcNeedsLanRecoveryWait)
    }

    @Test
    fun theDeckFlicksOnAStrongShakeOrALongSwipeOnly() {
        standIns.pairOverHttp()
        app.reloadHome()
        val sensors = appContext.getSystemService(SensorManager::class.java)!!
        // The accelerometer is added so the events sent below reach listeners registered for it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        fun shake(vararg xyz: Float) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(xyz).setTimestamp(1).build())
            app.waitForIdle()
        }
        pickIntoDeck(file("one.txt", "1".toByteArray()))
        // The vector's length is √(9.8² + 15²) ≈ 17.9 m/s², and no single axis reaches 22, so the
        // deck keeps its file.
        shake(0f, 9.8f, 15f) // about 1.8 g: below the threshold
        app.onNodeWithText("DECK · 1 FILE(S)", substring = true).assertExists()
        shake(0f, 23f, 0f) // over 22 m/s² along y
        app.waitFor { pc.uploads.size == 1 }

        pickIntoDeck(file("two.txt", "2".toByteArray()))
        // A 10 px upward swipe over 200 ms is too short to flick the deck. The 400 px swipe that
        // follows does flick it.
        app.onNodeWithText("two.txt").performTouchInput { swipe(center, center - Offset(0f, 10f), 200) }
        app.waitForIdle()
        app.onNodeWithText("DECK · 1 FILE(S)", substring = true).assertExists()
        app.onNodeWithText("two.txt").performTouchInput { swipe(center, center - Offset(0f, 400f), 200) }
        app.waitFor { pc.uploads.size == 2 }
        // Each flick sent only its own file, in order.
        assertEquals(listOf("one.txt", "two.txt"), pc.uploads.map { it.fileName })
    }
}
