/*
 * Renders a "Transmit Deck" heading above a row of two equal-width action tiles that start the
 * app's two send flows. The first tile opens the system file picker through a launcher registered
 * by the caller, which receives the chosen Uris. The second tile reads the system clipboard into
 * the caller-owned `textInput` state and then sets `showSendTextDialog`, so the dialog opens with
 * the clipboard text. This composable only writes to these states and does not read them back.
 */
package com.norrilio.flick.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrilio.flick.ui.components.BentoActionTile

/**
 * As a `LazyItemScope` extension, this can only be called from inside a lazy list item.
 */
@Composable
fun LazyItemScope.TransmitDeckItem(
    filePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    context: Context,
    textInput: MutableState<String>,
    showSendTextDialog: MutableState<Boolean>
) {

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "TRANSMIT DECK",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = 1.sp,
            fontWeight = FontWeight.Bold
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            BentoActionTile(
                icon = Icons.Rounded.Description,
                label = "Transmit Files",
                onClick = { filePickerLauncher.launch("*/*") },
                modifier = Modifier.weight(1f),
                subLabel = "PHOTOS // 4K // DOC",
                functionKey = "F1",
                isAccentOrange = true,
                height = 96.dp
            )


            // Both tiles use `weight(1f)`, so each takes half of the row's width after the 12.dp
            // gap.
            BentoActionTile(
                icon = Icons.Rounded.Bolt,
                label = "Clipboard",
                onClick = {
                    // Prefill the send-text dialog with the first clipboard item, or empty text
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    val clip = clipboard?.primaryClip
                    val pasteData = if (clip != null && clip.itemCount > 0) {
                        // `coerceToText` also returns text for items that hold a URI or an intent
                        // rather than plain text. `textInput` is set before the dialog flag, so
                        // the dialog never shows stale text.
                        clip.getItemAt(0).coerceToText(context).toString()
                    } else ""
                    textInput.value = pasteData
                    showSendTextDialog.value = true
                },
                modifier = Modifier.weight(1f),
                subLabel = "INSTANT PC PASTE",
                functionKey = "F2",
                isAccentOrange = false,
                height = 96.dp
            )
        }
    }
}
