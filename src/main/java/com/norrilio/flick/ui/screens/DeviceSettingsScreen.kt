/*
 * Shows per-device settings and the stored link details of paired PCs, seeding Compose state from
 * FlickPreferences and writing changes back. DeviceSettingsScreen owns every state holder and
 * passes it to three sections in a lazy list. PairedPcsSection shares the same holders with the
 * calibration dialog drawn after the list. That lets the section pick a PC, fill the IP, port and
 * token fields and open the dialog, whose save writes the PC and reloads the list.
 * TactileModeKeycap draws a selectable tile that looks like a key sinking into a socket, animating
 * its offset and the visible ledge beneath it.
 */
package com.norrilio.flick.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrilio.flick.data.ClipboardMode
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc

@Composable
fun DeviceSettingsScreen(preferences: FlickPreferences, onBack: () -> Unit) {
    // The holder is kept whole, not delegated, because it is passed as a MutableState to
    // ClipboardModeSection rather than as a plain value.
    val clipboardModeOverride = remember { mutableStateOf(ClipboardMode.fromId(preferences.getClipboardModeOverride())) }
    // These toggles are read from preferences once. The remember has no keys, so recomposition
    // does not re-read them, and only the callbacks given to HapticAndTurboSection change them
    // afterwards.
    var hapticEnabled by remember { mutableStateOf(preferences.isHapticFeedbackEnabled()) }
    var autoUpdateIpEnabled by remember { mutableStateOf(preferences.isAutoUpdateIpEnabled()) }
    var turboLinkEnabled by remember { mutableStateOf(preferences.isTurboLinkEnabled()) }
    val context = LocalContext.current

    // The permission result writes both the local flag and the stored preference, so the switch
    // and the store agree. A denial forces both to false, even if Turbo Link was on before. The
    // launcher is handed to HapticAndTurboSection, which starts the request.
    val turboLinkPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            turboLinkEnabled = true
            preferences.setTurboLinkEnabled(true)
        } else {
            turboLinkEnabled = false
            preferences.setTurboLinkEnabled(false)
        }
    }

    // This is a snapshot of the stored list. It changes only through PairedPcsSection's removals or the
    // reload after a calibration save.
    val pairedPcsState = remember { mutableStateOf(preferences.getPairedPcs()) }
    // Delegating over the same holder lets this function assign the reloaded list after a save,
    // while PairedPcsSection keeps the holder itself.
    var pairedPcs by pairedPcsState
    // A missing active id becomes an empty string. If no PC has an empty pcId, the lookup below
    // fails and falls back to the first PC.
    val activePcIdState = remember { mutableStateOf(preferences.getActivePcId() ?: "") }
    val activePcId by activePcIdState
    // This is recomputed on every composition: a match by id, else the first PC, else null when
    // the list is empty. For example, with [A, B] and an active id of "", activePc is A.
    val activePc = pairedPcs.find { it.pcId == activePcId } ?: pairedPcs.firstOrNull()

    // System back is routed to onBack, the same path as the toolbar arrow.
    BackHandler { onBack() }

    // This flag is shared with PairedPcsSection, which can open the dialog, and the dialog clears
    // it on save, cancel or dismiss.
    val showCalibrateDialogState = remember { mutableStateOf(false) }
    var showCalibrateDialog by showCalibrateDialogState
    // The holder is passed to PairedPcsSection, and this function only reads it. When it is set,
    // it takes priority over activePc as the dialog's target.
    val editTargetPcState = remember { mutableStateOf<PairedPc?>(null) }
    val editTargetPc by editTargetPcState
    // These fields are seeded once, from the PC that is active at first composition. The remember
    // has no keys, so a later change of active PC does not reseed them; only PairedPcsSection's edit
    // action does.
    val calIpState = remember { mutableStateOf(activePc?.lastKnownIp ?: "") }
    var calIp by calIpState
    // Without an active PC the field starts as the text 45455, which is also the port used at save
    // time when the text is not a number.
    val calPortState = remember { mutableStateOf(activePc?.port?.toString() ?: "45455") }
    var calPort by calPortState
    val calTokenState = remember { mutableStateOf(activePc?.authToken ?: "") }
    var calToken by calTokenState

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Clipboard mode
            item { ClipboardModeSection(preferences, clipboardModeOverride).invoke(this) }

            // Haptics, auto IP update and Turbo Link
            item {
                // The callbacks only change this screen's state and do not write preferences here.
                // The section gets both the current values and the preferences object.
                HapticAndTurboSection(
                    preferences = preferences,
                    hapticEnabled = hapticEnabled,
                    autoUpdateIpEnabled = autoUpdateIpEnabled,
                    turboLinkEnabled = turboLinkEnabled,
                    onHapticChange = { hapticEnabled = it },
                    onAutoUpdateIpChange = { autoUpdateIpEnabled = it },
                    onTurboLinkChange = { turboLinkEnabled = it },
                    context = context,
                    turboLinkPermissionLauncher = turboLinkPermissionLauncher
                )
            }

            // Paired PCs
            item {
                // The section is built with the remembered holders and its Content is run in its
                // receiver scope. Rebuilding the section object on recomposition keeps its state,
                // because that state lives in the holders.
                with(
                    PairedPcsSection(
                        pairedPcsState, preferences, activePcIdState, editTargetPcState,
                        calIpState, calPortState, calTokenState, showCalibrateDialogState
                    )
                ) { Content() }
            }

            // The trailing spacer leaves 60dp of empty room after the last section.
            item {
                Spacer(modifier = Modifier.height(60.dp))
            }
        }
    }

    // The dialog appears only when the flag is set and there is a target. With an empty list and
    // no edit target, the flag can stay true while nothing is shown.
    if (showCalibrateDialog && (editTargetPc != null || activePc != null)) {
        // When editTargetPc is null, the condition above means activePc is non-null, so the edit
        // target wins and otherwise the active PC is used.
        val target = editTargetPc ?: activePc!!
        // On save, the port text goes through toIntOrNull, so "8080" becomes 8080 while "80a" or a
        // value past Int range becomes 45455. The IP and token are trimmed, and the second
        // argument is true only when the target is the active PC. The list is then reloaded from
        // preferences, so activePc and PairedPcsSection show what was stored.
        AlertDialog(
            onDismissRequest = { showCalibrateDialog = false },
            title = {
                Text(
                    text = "CALIBRATE LINK: ${target.pcName.uppercase()}",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each keystroke updates calIp, and nothing is stored until SAVE.
                    OutlinedTextField(
                        value = calIp,
                        onValueChange = { calIp = it },
                        label = { Text("Computer IP Address") },
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )
                    // Any text is accepted here; the port is parsed only when SAVE is pressed.
                    OutlinedTextField(
                        value = calPort,
                        onValueChange = { calPort = it },
                        label = { Text("Listening Port") },
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )
                    // The token is shown as typed, and surrounding spaces are trimmed only on
                    // save.
                    OutlinedTextField(
                        value = calToken,
                        onValueChange = { calToken = it },
                        label = { Text("Secret Pair Token") },
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val updatedPortInt = calPort.toIntOrNull() ?: 45455
                        preferences.savePairedPc(
                            target.copy(
                                lastKnownIp = calIp.trim(),
                                port = updatedPortInt,
                                authToken = calToken.trim()
                            ),
                            target.pcId == activePcId
                        )
                        pairedPcs = preferences.getPairedPcs()
                        showCalibrateDialog = false
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = Color.White
                    )
                ) {
                    // SAVE writes the copied PC with the edited IP, port and token, then closes
                    // the dialog.
                    Text("SAVE")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCalibrateDialog = false }) {
                    // Cancel closes the dialog without touching preferences. The edited text stays
                    // in the cal fields because their holders keep it.
                    Text("CANCEL")
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * Draws a fixed 90dp tall tile made of a socket with a cap on top. The cap shrinks and shifts down
 * while pressed to look like a key travelling into its socket.
 */
@Composable
internal fun TactileModeKeycap(
    indexTag: String,
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One interaction source is shared by clickable and the press collector, so isPressed follows
    // presses on this tile only.
    val interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The cap moves down by 0dp at rest and 4dp while pressed, animating over 50ms.
    val pressDepth by androidx.compose.animation.core.animateDpAsState(
        targetValue = if (isPressed) 4.dp else 0.dp,
        animationSpec = androidx.compose.animation.core.tween(durationMillis = 50),
        label = "ModeKeycapPress"
    )

    // The cap height is 90dp minus this value, so at rest an unselected cap is 86dp and a selected
    // one is 85dp, leaving a 4dp or 5dp strip of socket showing below. Pressed, the cap is 89dp
    // and offset by 4dp, so it reaches 93dp and the outer clip cuts the last 3dp.
    val shadowHeight by androidx.compose.animation.core.animateDpAsState(
        targetValue = if (isPressed) 1.dp else if (!isSelected) 4.dp else 5.dp,
        animationSpec = androidx.compose.animation.core.tween(durationMillis = 50),
        label = "ModeShadowHeight"
    )

    // The socket colour is what shows in the ledge below the cap.
    val socketBackground = if (isSelected) Color(0xFF7A1E00) else Color(0xFF0A0C0E)
    
    // There are four gradients, one for each combination of selected and pressed, and each pressed
    // gradient is a darker version of its resting one.
    val capBackground = if (isSelected) {
        if (isPressed) {
            Brush.verticalGradient(
                colors = listOf(Color(0xFFE63E00), Color(0xFFCC3300))
            )
        } else {
            Brush.verticalGradient(
                colors = listOf(Color(0xFFFF5500), Color(0xFFE63800))
            )
        }
    } else {
        if (isPressed) {
            Brush.verticalGradient(
                colors = listOf(Color(0xFF20232A), Color(0xFF16181D))
            )
        } else {
            Brush.verticalGradient(
                colors = listOf(Color(0xFF323640), Color(0xFF20232A))
            )
        }
    }

    val capBorderColor = if (isSelected) Color.White.copy(alpha = 0.4f) else Color(0xFF404552)
    val socketBorderColor = if (isSelected) Color(0xFF992600) else Color(0xFF1E2128)
    // The accent inverts with selection: white on the orange cap, or orange on the dark cap.
    val contentAccentColor = if (isSelected) Color.White else Color(0xFFFF5500)

    // This colour is used only for the subtitle; the title is always white.
    val textColor = if (isSelected) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurfaceVariant

    // The outer box is both the socket and the touch target. Indication is null, so the press
    // shows only through the cap animation and no ripple is drawn.
    Box(
        modifier = modifier
            .height(90.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(socketBackground)
            .border(1.dp, socketBorderColor, RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The cap fills the width, and its height and offset come from the two animated values
        // above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp - shadowHeight)
                .offset(y = pressDepth)
                .clip(RoundedCornerShape(16.dp))
                .background(capBackground)
                .border(1.dp, capBorderColor, RoundedCornerShape(16.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // SpaceBetween pins the tag row to the top of the cap and the title block to the
            // bottom.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // Top row: index tag and icon
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        color = if (isSelected) Color.Black.copy(alpha = 0.35f) else Color(0xFF14161A),
                        shape = RoundedCornerShape(5.dp),
                        border = BorderStroke(
                            1.dp, 
                            if (isSelected) Color.White.copy(alpha = 0.3f) else Color(0xFF383C46)
                        )
                    ) {
                        // The index tag uses a monospace font inside its own bordered chip.
                        Text(
                            text = indexTag,
                            style = MaterialTheme.typography.labelSmall,
                            color = contentAccentColor,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
                        )
                    }

                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = contentAccentColor,
                        modifier = Modifier.size(20.dp)
                    )
                }

                // Title and subtitle
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        fontSize = 15.sp,
                        letterSpacing = 0.3.sp
                    )
                    // A single line keeps a long subtitle from overflowing the fixed cap height.
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = textColor,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
