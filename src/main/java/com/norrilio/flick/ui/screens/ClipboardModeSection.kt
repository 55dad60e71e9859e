/*
 * Renders a labelled 2x2 grid of clipboard-mode keycaps as the content of a lazy list item. It
 * records the chosen mode in two places: the caller's MutableState, which drives the highlighting,
 * and FlickPreferences, which keeps the mode's id. The class is itself a composable function of
 * LazyItemScope, so an instance can be passed wherever item content of that type is expected.
 * Every keycap reads selectedMode.value during composition, so a write from any other code also
 * moves the highlight.
 */
package com.norrilio.flick.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.FolderCopy
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrilio.flick.data.ClipboardMode
import com.norrilio.flick.data.FlickPreferences

/**
 * The caller owns selectedMode and sets its starting value. Nothing here reads preferences back,
 * so the first highlight shows whatever the caller put in the state.
 */
internal class ClipboardModeSection(
    private val preferences: FlickPreferences,
    private val selectedMode: MutableState<ClipboardMode>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The itemScope parameter is never used. Modifier.weight on the keycaps comes from the
     * enclosing Row's RowScope.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The outer Column and the inner grid Column both use 10.dp vertical spacing, the same as
        // the rows' horizontal spacing, so the gaps between heading, rows and keycaps are all
        // equal.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The heading is a hard-coded literal in the labelSmall style, and its colour comes
            // from the theme's onSurfaceVariant.
            Text(
                "INJECTION FORMAT MATRIX",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )

            // 2x2 Tactile Keycap Matrix
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Row 1 of Keycaps
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A click sets selectedMode first, which recomposes the highlighting, then
                    // writes the mode's id to clipboardModeOverride. Selection compares against
                    // selectedMode.value, so if it holds any mode other than these four, no
                    // keycap is highlighted.
                    TactileModeKeycap(
                        indexTag = "01",
                        title = "MULTI",
                        subtitle = "File + Path + Bitmap",
                        icon = Icons.Rounded.AutoAwesome,
                        isSelected = selectedMode.value == ClipboardMode.SMART_MULTI,
                        onClick = {
                            selectedMode.value = ClipboardMode.SMART_MULTI
                            preferences.setClipboardModeOverride(ClipboardMode.SMART_MULTI.id)
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // Each of the two keycaps in a row has weight 1f, so they split the width left
                    // after the 10.dp gap evenly. On a 330.dp row each gets (330 - 10) / 2 =
                    // 160.dp. Alignment.Top keeps their tops level if the subtitles wrap to
                    // different heights.
                    TactileModeKeycap(
                        indexTag = "02",
                        title = "PATH",
                        subtitle = "Plain Text Path",
                        icon = Icons.Rounded.Terminal,
                        isSelected = selectedMode.value == ClipboardMode.FORCE_PATH,
                        onClick = {
                            selectedMode.value = ClipboardMode.FORCE_PATH
                            preferences.setClipboardModeOverride(ClipboardMode.FORCE_PATH.id)
                        },
                        modifier = Modifier.weight(1f)
                    )
                }

                // Row 2 of Keycaps
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This row repeats the first row's layout with exactly two weighted keycaps,
                    // so BITMAP sits under MULTI and FILE sits under PATH. At most one keycap is
                    // highlighted at a time, because each isSelected compares against a different
                    // ClipboardMode constant.
                    TactileModeKeycap(
                        indexTag = "03",
                        title = "BITMAP",
                        subtitle = "Raw DIB Pixels",
                        icon = Icons.Rounded.Image,
                        isSelected = selectedMode.value == ClipboardMode.FORCE_IMAGE,
                        onClick = {
                            selectedMode.value = ClipboardMode.FORCE_IMAGE
                            preferences.setClipboardModeOverride(ClipboardMode.FORCE_IMAGE.id)
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // The key numbers and labels are only display text; the stored value is
                    // ClipboardMode.id, not indexTag.
                    TactileModeKeycap(
                        indexTag = "04",
                        title = "FILE",
                        subtitle = "Explorer CF_HDROP",
                        icon = Icons.Rounded.FolderCopy,
                        isSelected = selectedMode.value == ClipboardMode.FORCE_FILE,
                        onClick = {
                            selectedMode.value = ClipboardMode.FORCE_FILE
                            preferences.setClipboardModeOverride(ClipboardMode.FORCE_FILE.id)
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
