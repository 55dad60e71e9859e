/*
 * Drives MainActivity's Home screen through Compose test nodes against the PC from StandIns. It
 * covers pairing with a PC heard by LAN beacon, the health badge of the active PC, sending
 * clipboard text and the recent-transfers list. StandIns has order 0 and so wraps the Compose
 * rule, meaning the PC is in place before the activity launches. Tests that seed `prefs` after
 * launch call reloadHome before looking at Home.
 */
package com.norrilio.flick

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.data.TransferRecord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Home: pairing a PC heard on the LAN, PC health, sending clipboard text and the recent transfers. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val pc get() = standIns.pc

    @Test
    fun pairsWithAPcSeenOnTheLanOnceItsUserApprovesTheCode() {
        val codes = mutableListOf<String>()
        // Records each code the PC is asked to approve. The returned Boolean is the PC's answer:
        // false on the first call, true from the second.
        pc.approvePairCode = { codes += it; codes.size > 1 } // the PC's user refuses the first request
        app.waitForText(pc.pcName)
        app.onNodeWithText("PAIR").performScrollTo().performClick()
        // The refusal surfaces as code 403, and nothing may be saved.
        app.waitForToast("Pairing rejected on PC (code 403)")
        assertTrue(prefs.getPairedPcs().isEmpty())

        app.onNodeWithText("PAIR").performScrollTo().performClick()
        app.waitForText("ONLINE", substring = true)
        // Both attempts carried a 6-character code, one code per request.
        assertEquals(listOf(6, 6), codes.map { it.length })
        assertEquals("Paired with ${pc.pcName}", ShadowToast.getTextOfLatestToast())
        // The token the PC issued for this client id is the one stored on the active PC.
        assertEquals(pc.pairedClients[prefs.getClientId()], prefs.getActivePc()!!.authToken)
        // No PAIR button remains for the PC once it is paired.
        assertTrue(app.onAllNodes(androidx.compose.ui.test.hasText("PAIR")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun showsTheActivePcHealthAtTheAddressItIsFoundAtAndRechecksOnPing() {
        // Another paired PC is saved first. The following save makes the moved PC the active one,
        // whose name the badge must show.
        prefs.savePairedPc(PairedPc("pc-other", "Other PC", "127.0.0.9"))
        // The active PC has moved: nothing listens at its stored address, its verified beacons tell the new one.
        prefs.savePairedPc(standIns.pairOverHttp().copy(lastKnownIp = "127.0.0.77", pairSecret = pc.pairSecret))
        app.reloadHome()
        // ONLINE appears only once the PC has been reached at its re-resolved address. The badge
        // then shows that live address and port, not 127.0.0.77.
        app.waitForText("ONLINE · ", substring = true)
        app.onNodeWithText(pc.pcName).assertExists()
        app.onNodeWithText("${pc.address}:${pc.port}").assertExists()
        pc.close() // the PC goes away: the next check finds it offline
        app.onNodeWithContentDescription("Sync").performScrollTo().performClick() // the PC's badge pings it
        app.waitForText("OFFLINE")
    }

    @Test
    fun sendsClipboardTextToTheActivePc() {
        standIns.pairOverHttp()
        app.reloadHome()
        // Set before the clipboard sheet opens, because the sheet prefills from the primary clip.
        appContext.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "hello PC"))
        app.onNodeWithContentDescription("Clipboard").performScrollTo().performClick()
        app.onNodeWithText("hello PC").assertExists() // prefilled from the clipboard
        app.onNodeWithText("SEND").performClick()
        app.waitForToast("Text sent to ${pc.pcName}")
        // The PC received exactly one text, the clipboard's.
        assertEquals(listOf("hello PC"), pc.clipboardTexts)
    }

    @Test
    fun listsRecentTransfersWithThumbnailsAndClearsThem() {
        // Thumbnails sit under cacheDir/thumbnails. CLEAR must remove that whole directory, as the
        // last assertion checks.
        val thumbs = File(appContext.cacheDir, "thumbnails").apply { mkdirs() }
        val thumb = File(thumbs, "t.png")
        // An 8×8 PNG is a real image that the row's thumbnail can decode.
        thumb.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        prefs.recordTransfer(TransferRecord(fileName = "photo.png", mimeType = "image/png", bytes = 2048, elapsedMs = 9, success = true, thumbnailPath = thumb.path))
        app.reloadHome()
        app.waitForText("photo.png")
        // Waits separately for the thumbnail, since it may appear after the row's text.
        app.waitForNode(androidx.compose.ui.test.hasContentDescription("Thumbnail of photo.png"))
        app.onNodeWithText("CLEAR").performScrollTo().performClick()
        app.waitForText("Nothing sent yet")
        assertTrue(prefs.getRecentTransfers().isEmpty())
        assertFalse(thumbs.exists())
    }
}
