/*
 * Hosts Flick's single-activity Compose shell and switches between three screens held in local
 * state. onCreate sets up the shared preferences first, asks for TurboLink's permission if needed,
 * prepares the client key pair in the background, and then builds the UI. The same preferences
 * object and discovery listener are handed to the screens. Discovery runs only while the activity
 * is resumed: onResume starts it and onPause stops it.
 */
package com.norrilio.flick

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.norrilio.flick.crypto.KeystoreManager
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.network.TurboLinkController
import com.norrilio.flick.network.UdpDiscoveryListener
import com.norrilio.flick.ui.screens.DeviceSettingsScreen
import com.norrilio.flick.ui.screens.HomeScreen
import com.norrilio.flick.ui.screens.PairingScannerScreen
import com.norrilio.flick.ui.theme.FlickTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so every screen lambda sees an initialised instance.
     */
    private lateinit var preferences: FlickPreferences

    /**
     * Created once per activity instance and shared with HomeScreen; its listening state is driven
     * only by onResume and onPause.
     */
    private val udpDiscoveryListener = UdpDiscoveryListener()

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. Calling it from a later callback would throw.
     */
    private val turboPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // The permission result is ignored.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // Initialise preferences
        preferences = FlickPreferences(applicationContext)

        // Request TurboLink's required permission at launch if TurboLink is enabled
        if (preferences.isTurboLinkEnabled()) {
            // The request is made only when TurboLink is enabled and the permission is not already
            // granted. Whatever the user chooses, startup continues.
            if (!TurboLinkController.hasRequiredPermission(this)) {
                turboPermissionLauncher.launch(TurboLinkController.requiredPermissionName())
            }
        }

        // Ensure the client key pair exists, on a background thread
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher so keystore work stays off the main thread. It is keyed by
            // the stored client id.
            KeystoreManager.ensureClientKeypair(preferences.getClientId())
        }

        setContent {
            FlickTheme {
                // Held with remember rather than rememberSaveable, so recreating the activity
                // starts again at HOME. On HOME the back handler is disabled, so system back falls
                // through to the default behaviour.
                var currentScreen by remember { mutableStateOf(Screen.HOME) }
                // Intercept system back in sub-screens: route to HOME instead of closing the app
                BackHandler(enabled = currentScreen != Screen.HOME) { currentScreen = Screen.HOME }
                
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The direction comes from enum order (HOME 0, SETTINGS 1, SCANNER 2). For
                    // HOME to SETTINGS on a 1080 px wide screen, the new screen enters from +360
                    // px over 240 ms while the old one leaves toward −270 px over 200 ms. Going
                    // back mirrors both offsets.
                    AnimatedContent(
                        targetState = currentScreen,
                        transitionSpec = {
                            if (targetState.ordinal > initialState.ordinal) {
                                (slideInHorizontally(animationSpec = tween(240)) { it / 3 } + fadeIn(animationSpec = tween(240), initialAlpha = 0f)) togetherWith
                                (slideOutHorizontally(animationSpec = tween(200)) { -it / 4 } + fadeOut(animationSpec = tween(200), targetAlpha = 0f))
                            } else {
                                (slideInHorizontally(animationSpec = tween(240)) { -it / 3 } + fadeIn(animationSpec = tween(240), initialAlpha = 0f)) togetherWith
                                (slideOutHorizontally(animationSpec = tween(200)) { it / 4 } + fadeOut(animationSpec = tween(200), targetAlpha = 0f))
                            }
                        },
                        label = "FlickScreenNavigation"
                    ) { targetState ->
                        when (targetState) {
                            Screen.HOME -> {
                                HomeScreen(
                                    preferences = preferences,
                                    discoveryListener = udpDiscoveryListener,
                                    onNavigateToSettings = { currentScreen = Screen.SETTINGS },
                                    onNavigateToScanner = { currentScreen = Screen.SCANNER }
                                )
                            }
                            Screen.SETTINGS -> {
                                DeviceSettingsScreen(
                                    preferences = preferences,
                                    onBack = { currentScreen = Screen.HOME }
                                )
                            }
                            // Both cancelling and a successful pairing return to HOME.
                            Screen.SCANNER -> {
                                PairingScannerScreen(
                                    preferences = preferences,
                                    onBack = { currentScreen = Screen.HOME },
                                    onSuccess = { currentScreen = Screen.HOME }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Passes the activity's lifecycle scope, so listening work is also cancelled if the
        // activity is destroyed.
        udpDiscoveryListener.startListening(lifecycleScope)
    }

    override fun onPause() {
        // Discovery is stopped before super.onPause, so listening ends while the activity is still
        // in its resumed-to-paused transition.
        udpDiscoveryListener.stopListening()
        super.onPause()
    }
}
