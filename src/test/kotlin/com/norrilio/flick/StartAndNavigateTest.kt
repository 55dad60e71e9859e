/*
 * Launches MainActivity with nothing paired and checks what starts by itself: the Home empty
 * state, the NEARBY_WIFI_DEVICES request for Turbo Link, the client key in AndroidKeyStore and LAN
 * discovery. It then moves from Home to Settings and to the Scanner and back again, once with
 * system Back and once with the screen's own Back button.
 */
package com.norrilio.flick

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, and moving between the screens. */
@RunWith(RobolectricTestRunner::class)
class StartAndNavigateTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeWithKeyPairTurboPromptAndDiscovery() {
        app.onNodeWithText("NO PC PAIRED").assertExists()
        // Turbo Link is on by default and its permission is not held: it is asked at launch.
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        // Polls until the client key's alias exists in AndroidKeyStore, since it is not there at
        // once.
        app.waitFor { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("flick_client_ecdsa_v3") }
        // The discovery listener runs while resumed: the stand-in's beacons list it.
        app.waitForText(standIns.pc.pcName)
    }

    @Test
    fun navigatesToSettingsAndScannerAndBack() {
        app.onNodeWithContentDescription("Settings").performClick()
        app.onNodeWithText("INJECTION FORMAT MATRIX").assertExists()
        // System Back returns to Home, recognised by its TRANSMIT DECK header.
        pressBack()
        app.onNodeWithText("TRANSMIT DECK").assertExists()
        app.onNodeWithContentDescription("Pair a PC").performClick()
        app.onNodeWithText("GRANT CAMERA ACCESS").assertExists()
        // The Scanner's own Back button also leads back to Home.
        app.onNodeWithContentDescription("Back").performClick()
        app.onNodeWithText("TRANSMIT DECK").assertExists()
    }
}
