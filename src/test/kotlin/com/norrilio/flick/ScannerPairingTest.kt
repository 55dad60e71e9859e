/*
 * Tests QR pairing. One test goes from Home through the camera-permission prompt to the scanner.
 * The helper `scan` then runs the scanner's steps on a rendered frame: decodeQrFromImage,
 * markPairingStarted, and runPairing on an IO thread. The test waits until pairing has finished
 * and cleared its flag. Other tests check that refused or unreadable codes save nothing and re-arm
 * the scan, and the rule by which a certificate pin matches.
 */
package com.norrilio.flick

import android.Manifest
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norrilio.flick.crypto.KeystoreManager
import com.norrilio.flick.stubs.PcStandIn
import com.norrilio.flick.ui.screens.decodeQrFromImage
import com.norrilio.flick.ui.screens.markPairingStarted
import com.norrilio.flick.ui.screens.runPairing
import java.security.cert.CertificateException
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Pairing by QR from the Scanner, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class ScannerPairingTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val pc get() = standIns.pc

    /**
     * What the scanner's analyzer does with a camera frame (Robolectric's CameraX has no camera to feed
     * it): decode it, mark pairing started, pair. Returns whether the scan was re-armed.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun scan(payload: String, onSuccess: (() -> Unit)? = null): Boolean {
        // Read before launching, so the coroutine receives the activity as a plain argument.
        val activity = app.activity
        // The !! fails the test at once if the frame does not decode.
        val text = decodeQrFromImage(qrFrame(payload), qrReader())!!
        // The scanner's own state for one frame: isPairing starts false, and scanCompleted starts
        // true, as after a frame was taken. A false scanCompleted afterwards means the scan was
        // re-armed.
        val isPairing = mutableStateOf(false)
        val scanCompleted = mutableStateOf(true)
        markPairingStarted(isPairing)
        // onSuccess defaults to pressing Back, so a successful pairing returns to Home, where the
        // tests look for TRANSMIT DECK.
        val job = GlobalScope.launch(Dispatchers.IO) { runPairing(text, prefs, isPairing, activity, onSuccess ?: { activity.onBackPressedDispatcher.onBackPressed() }, scanCompleted) }
        // Requires both the job to have finished and isPairing to be cleared, within 20 s.
        app.waitFor(20_000) { job.isCompleted && !isPairing.value }
        app.waitForIdle()
        return !scanCompleted.value
    }

    @Test
    fun pairsByV2AndJsonQrFromTheScanner() {
        app.answerPermissionRequest(granted = false) // Turbo Link's, asked at launch
        app.onNodeWithContentDescription("Pair a PC").performClick()
        app.onNodeWithText("GRANT CAMERA ACCESS").performClick()
        // The grant button asks for CAMERA alone.
        assertEquals(listOf(Manifest.permission.CAMERA), app.answerPermissionRequest(granted = true))
        app.onNodeWithText("AWAITING PAIRING CODE").assertExists()

        scan(pc.qrV2())
        app.waitForText("TRANSMIT DECK")
        assertEquals("Paired with ${pc.pcName}", ShadowToast.getTextOfLatestToast())
        val v2 = prefs.getActivePc()!!
        assertEquals(listOf(pc.pcId, pc.spkiPin, pc.pairSecret), listOf(v2.pcId, v2.pcSpkiPin, v2.pairSecret))
        assertEquals("", pc.pairedClients[prefs.getClientId()]) // paired over mTLS, proof checked

        app.onNodeWithContentDescription("Pair a PC").performClick()
        app.onNodeWithText("AWAITING PAIRING CODE").assertExists() // permission held: straight to the preview
        scan(pc.qrJson())
        app.waitForText("TRANSMIT DECK")
        // The JSON code yields an issued token stored as authToken, where the v2 pairing left the
        // PC's entry empty.
        assertEquals(pc.pairedClients[prefs.getClientId()], prefs.getActivePc()!!.authToken)
        assertEquals(1, prefs.getPairedPcs().size) // the same PC, replaced in place
    }

    @Test
    fun refusedPairingsSaveNothingAndReArmTheScan() {
        // Fails the test if any refused scan reports success.
        val never = { throw AssertionError("no success expected") }
        // A well-formed 64-digit pin that does not match the PC's certificate.
        val wrongPin = pc.qrV2().replace(pc.spkiPin, "0".repeat(64))
        assertTrue(scan(wrongPin, never))
        // A wrong secret reaches the PC, which answers 403, as the toast shows.
        val wrongSecret = pc.qrV2().replace(pc.pairSecret, "not-the-secret")
        assertTrue(scan(wrongSecret, never))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("403"))
        // Text that is not a pairing code also re-arms the scan.
        assertTrue(scan("hello, not a pairing code", never))
        assertTrue(prefs.getPairedPcs().isEmpty())
        assertFalse(pc.pairedClients.containsKey(prefs.getClientId()))
    }

    @Test
    fun blankFrameDecodesToNullAndPinMatchesSpkiOrWholeCertificate() {
        // A frame with no QR decodes to null rather than throwing.
        assertNull(decodeQrFromImage(qrFrame(null), qrReader()))
        val chain = arrayOf(pc.certificate)
        // The pin may be pc.spkiPin or sha256Hex of the whole encoded certificate, in either hex
        // case. A digest of anything else throws CertificateException.
        KeystoreManager.PinningTrustManager(pc.spkiPin).checkServerTrusted(chain, "EC")
        KeystoreManager.PinningTrustManager(PcStandIn.sha256Hex(pc.certificate.encoded).uppercase()).checkServerTrusted(chain, "EC")
        assertThrows(CertificateException::class.java) {
            KeystoreManager.PinningTrustManager(PcStandIn.sha256Hex(byteArrayOf(1))).checkServerTrusted(chain, "EC")
        }
    }
}
