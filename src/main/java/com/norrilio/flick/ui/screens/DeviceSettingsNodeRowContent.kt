/*
 * The rows of the paired-PC list in device settings: an empty-state message and one row per PC.
 * The row's edit button only loads that PC's address, port and token into the screen's dialog
 * state and opens the dialog; the dialog itself acts on editTargetPc. The remove button deletes
 * the PC from preferences and then reloads both the list and the active id, so the screen shows
 * whatever preferences hold after removal. This includes any new active PC they chose.
 */
package com.norrilio.flick.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc

/** The paired-PC list's empty state. */
@Composable
internal fun deviceSettingsEmptyContent() {
    // Shown in place of the rows when the list is empty, so it carries its own padding.
    Column(Modifier.padding(20.dp)) {
        Text("No PC paired yet", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        Text(
            "Scan the QR code that Flick shows on your PC, or pair one found on the LAN from Home.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** One paired PC: name, address and port, the active mark, edit (the calibrate dialog) and remove. */
@Composable
internal fun DeviceSettingsNodeRowContent(
    node: PairedPc,
    isNodeActive: Boolean,
    preferences: FlickPreferences,
    editTargetPc: MutableState<PairedPc?>,
    editIp: MutableState<String>,
    editPort: MutableState<String>,
    editToken: MutableState<String>,
    showEditDialog: MutableState<Boolean>,
    allPaired: MutableState<List<PairedPc>>,
    currentActiveId: MutableState<String>,
) {
    // The end padding is left out because the IconButtons bring their own touch padding.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(node.pcName, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            // The active mark is added to the address line, so a row's height is the same whether
            // or not it is active.
            Text(
                "${node.lastKnownIp}:${node.port}" + if (isNodeActive) "  · ACTIVE" else "",
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = if (isNodeActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Every field is filled before showEditDialog is set, so the dialog opens with this PC's
        // values rather than the last PC's. The port becomes text for editing.
        IconButton(onClick = {
            editTargetPc.value = node
            editIp.value = node.lastKnownIp
            editPort.value = node.port.toString()
            editToken.value = node.authToken
            showEditDialog.value = true
        }) {
            // The PC name in the description lets screen readers tell apart the edit buttons of
            // different rows.
            Icon(Icons.Rounded.Edit, contentDescription = "Edit ${node.pcName}")
        }
        // The list and the active id are re-read rather than edited locally. An empty string
        // stands for "no active PC" once preferences report none.
        IconButton(onClick = {
            preferences.removePairedPc(node.pcId)
            allPaired.value = preferences.getPairedPcs()
            currentActiveId.value = preferences.getActivePcId() ?: ""
        }) {
            // The name in the description lets screen readers tell apart the remove buttons of
            // different rows.
            Icon(Icons.Rounded.Delete, contentDescription = "Remove ${node.pcName}")
        }
    }
}
