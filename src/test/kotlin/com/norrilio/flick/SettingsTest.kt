/*
 * Tests the Settings screen opened from Home. It checks that the clipboard mode chosen there is
 * stored and sent as x-clipboard-mode, and that the switches store their preferences and take
 * effect: haptics, auto IP update, and Turbo Link with its permission request. It also checks that
 * paired PCs can be made active, edited and removed. Switches are found by position among the
 * toggleable nodes, so their order on screen matters.
 */
package com.norrilio.flick

import android.Manifest
import android.os.Vibrator
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.service.HapticHelper
import com.norrilio.flick.service.UploadManager
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowVibrator

/** Settings, from Home: the clipboard mode, the toggles and the paired PCs. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * Lets navigation settle before the test looks for Settings nodes.
     */
    private fun openSettings() {
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForIdle()
    }

    @Test
    fun theChosenClipboardModeIsStoredAndSentWithUploads() {
        standIns.pairOverHttp()
        openSettings()
        app.onNodeWithText("PATH").performClick()
        // Stored under the mode's enum name.
        assertEquals("FORCE_PATH", prefs.getClipboardModeOverride())
        val file = TestFiles.add(tmp.newFile("mode.txt").apply { writeText("m") })
        // Sent directly through UploadManager, so the stored mode must reach the header without
        // the UI.
        runBlocking { UploadManager.sendFiles(appContext, listOf(file)) }
        assertEquals("FORCE_PATH", standIns.pc.uploads.single().headers["x-clipboard-mode"])
    }

    @Test
    fun togglesAreStoredAndObeyed() {
        app.answerPermissionRequest(granted = false) // the one asked at launch
        openSettings()
        // Index 0 is haptics, 1 is auto IP update and 2 is Turbo Link, as the assertions after
        // each click show.
        val switches = app.onAllNodes(isToggleable())
        // Triggers an error with a message and reports whether the vibrator ran. Reset comes first
        // so an earlier buzz is not counted.
        fun buzzes(message: String): Boolean {
            ShadowVibrator.reset()
            HapticHelper.triggerError(appContext, message)
            app.waitForToast(message)
            return shadowOf(appContext.getSystemService(Vibrator::class.java)).isVibrating
        }
        assertTrue(buzzes("buzz"))
        switches[0].performClick()
        assertFalse(prefs.isHapticFeedbackEnabled())
        assertFalse(buzzes("no buzz"))

        switches[1].performScrollTo().performClick()
        assertFalse(prefs.isAutoUpdateIpEnabled())

        switches[2].performScrollTo().performClick()
        assertFalse(prefs.isTurboLinkEnabled())
        switches[2].performScrollTo().performClick() // on again: the permission is asked first
        // Turning the switch back on asks for NEARBY_WIFI_DEVICES. A denial leaves the switch off
        // and the preference false.
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), app.answerPermissionRequest(granted = false))
        switches[2].assertIsOff()
        assertFalse(prefs.isTurboLinkEnabled())
        switches[2].performScrollTo().performClick()
        // Granting the permission completes the switch-on.
        app.answerPermissionRequest(granted = true)
        switches[2].assertIsOn()
        assertTrue(prefs.isTurboLinkEnabled())
    }

    @Test
    fun pairedPcsAreListedMadeActiveEditedAndRemoved() {
        openSettings()
        // Opened first with no PCs, to see the empty state. The test then goes Back to Home to
        // pair.
        app.waitForText("No PC paired yet")
        app.activity.onBackPressedDispatcher.onBackPressed()
        val pc = standIns.pairOverHttp()
        // Saved without becoming active, so the first PC stays active until the Laptop row is
        // tapped.
        prefs.savePairedPc(PairedPc("pc-b", "Laptop", "127.0.0.9"), setAsActive = false)
        openSettings()
        app.waitForText("PAIRED HARDWARE NODES (2)")

        app.onNodeWithText("Laptop").performClick()
        assertEquals("pc-b", prefs.getActivePcId())

        app.onNodeWithContentDescription("Edit ${pc.pcName}").performClick()
        // The spaces around the address and the token are trimmed away. A non-numeric port ends up
        // as 45455, as asserted below.
        app.onNodeWithText("Computer IP Address").performTextReplacement("  127.0.0.7 ")
        app.onNodeWithText("Listening Port").performTextReplacement("port")
        app.onNodeWithText("Secret Pair Token").performTextReplacement(" tok ")
        app.onNodeWithText("SAVE").performClick()
        val edited = prefs.getPairedPcs().first { it.pcId == pc.pcId }
        assertEquals(listOf("127.0.0.7", 45455, "tok"), listOf(edited.lastKnownIp, edited.port, edited.authToken))
        // Editing a PC does not make it active.
        assertEquals("pc-b", prefs.getActivePcId())

        // Removing the active Laptop passes active status to the remaining PC.
        app.onNodeWithContentDescription("Remove Laptop").performClick()
        app.waitForText("PAIRED HARDWARE NODES (1)")
        assertEquals(pc.pcId, prefs.getActivePcId())
        app.onNodeWithContentDescription("Remove ${pc.pcName}").performClick()
        app.waitForText("No PC paired yet")
        // With no PC left, none is active.
        assertNull(prefs.getActivePcId())
    }
}
