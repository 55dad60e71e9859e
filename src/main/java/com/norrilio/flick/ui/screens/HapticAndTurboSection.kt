/*
 * The settings card with the haptic, auto IP update and Turbo Link switches. Each switch is
 * controlled: it shows the Boolean the screen passes in. A change writes the preference and then
 * calls the matching callback so that the screen passes the new value back. Turbo Link differs
 * when it is being turned on without its permission. Then it only starts the permission request,
 * storing and reporting nothing, so the switch stays off until the launcher's result handler acts.
 * SettingSwitchRow gives all three the same layout.
 */
package com.norrilio.flick.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.network.TurboLinkController

/**
 * The three switches. Each change is stored and handed to the screen's state; turning Turbo Link
 * on without its permission asks for it instead, and the screen's launcher result decides.
 */
@Composable
internal fun HapticAndTurboSection(
    preferences: FlickPreferences,
    hapticEnabled: Boolean,
    autoUpdateIpEnabled: Boolean,
    turboLinkEnabled: Boolean,
    onHapticChange: (Boolean) -> Unit,
    onAutoUpdateIpChange: (Boolean) -> Unit,
    onTurboLinkChange: (Boolean) -> Unit,
    context: Context,
    turboLinkPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // A caption and then one outlined card that groups all three switches.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "SYSTEM TOGGLES",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // The border uses the same 20dp shape as the Surface, so the outline follows its rounded
        // corners.
        Surface(
            modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The preference is written before the callback, so by the time the screen updates
                // the stored value already matches. HapticHelper reads this preference on each
                // notification.
                SettingSwitchRow("Haptic feedback", "Vibrate when a transfer or pairing ends", hapticEnabled) {
                    preferences.setHapticFeedbackEnabled(it)
                    onHapticChange(it)
                }
                // Only the preference and the screen state change here. This row holds no routing
                // logic.
                SettingSwitchRow("Auto IP update", "Find a PC again when its address changes", autoUpdateIpEnabled) {
                    preferences.setAutoUpdateIpEnabled(it)
                    onAutoUpdateIpChange(it)
                }
                SettingSwitchRow("Turbo Link", "Phone hotspot for big files", turboLinkEnabled) {
                    // Permission is checked only when turning on, so Turbo Link can always be
                    // turned off. While the request is pending, the switch keeps showing
                    // turboLinkEnabled.
                    if (it && !TurboLinkController.hasRequiredPermission(context)) {
                        turboLinkPermissionLauncher.launch(TurboLinkController.requiredPermissionName())
                    } else {
                        preferences.setTurboLinkEnabled(it)
                        onTurboLinkChange(it)
                    }
                }
            }
        }
    }
}

/**
 * A title and subtitle take all the leftover width through weight(1f), so the switch sits at the
 * row's end however long the text is.
 */
@Composable
private fun SettingSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch never keeps its own state. checked has to change upstream for it to move.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
