/*
 * Renders the paired-PC list of a settings screen as one lazy-list item, working entirely on
 * Compose state holders owned by the caller. Content shows a header, then either an empty
 * placeholder or one bordered card per paired PC. Tapping a card goes through onNodeSelected,
 * which stores the PC id in preferences and then in the shared active-id state, so the card
 * borders recompose.
 */
package com.norrilio.flick.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc

/**
 * The class keeps no state of its own; every write goes to caller-owned holders, so other
 * composables sharing them see it.
 */
internal class PairedPcsSection(
  private val allPaired: MutableState<List<PairedPc>>,
  private val preferences: FlickPreferences,
  private val currentActiveId: MutableState<String>,
  private val editTargetPc: MutableState<PairedPc?>,
  private val editIp: MutableState<String>,
  private val editPort: MutableState<String>,
  private val editToken: MutableState<String>,
  private val showEditDialog: MutableState<Boolean>,
) {
  @Composable
  fun LazyItemScope.Content() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // With three paired PCs the header reads "PAIRED HARDWARE NODES (3)"; with none the count is
      // dropped.
      Text(
        text =
          if (allPaired.value.isNotEmpty()) "PAIRED HARDWARE NODES (${allPaired.value.size})"
          else "HARDWARE NODES",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.labelSmall,
      )

      if (allPaired.value.isEmpty()) {
        Surface(
          modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp)),
          shape = RoundedCornerShape(20.dp),
          color = MaterialTheme.colorScheme.surface,
        ) { deviceSettingsEmptyContent() }
      } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          allPaired.value.forEach { node ->
            val isNodeActive = node.pcId == currentActiveId.value
            Surface(
              modifier =
                Modifier.fillMaxWidth()
                  .clip(RoundedCornerShape(20.dp))
                  .border(
                    1.dp,
                    if (isNodeActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    RoundedCornerShape(20.dp),
                  )
                  .clickable { onNodeSelected(preferences, node, currentActiveId) },
              shape = RoundedCornerShape(20.dp),
              color = MaterialTheme.colorScheme.surface,
            ) {
              // The row is handed the edit-dialog holders and the list directly; this section
              // never reads the edit fields itself.
              DeviceSettingsNodeRowContent(
                node = node,
                isNodeActive = isNodeActive,
                preferences = preferences,
                editTargetPc = editTargetPc,
                editIp = editIp,
                editPort = editPort,
                editToken = editToken,
                showEditDialog = showEditDialog,
                allPaired = allPaired,
                currentActiveId = currentActiveId,
              )
            }
          }
        }
      }
    }
  }

  private fun onNodeSelected(
    preferences: FlickPreferences,
    node: PairedPc,
    currentActiveId: MutableState<String>,
  ) {
    // Preferences are written first, so if that call throws, the on-screen active id is left
    // unchanged.
    preferences.setActivePcId(node.pcId)
    currentActiveId.value = node.pcId
  }
}
