/*
 * Draws a row of three equal-width chips, one per clipboard mode, and highlights the chip whose
 * mode matches the current mode in onlineState. Each chip shares one interaction source between
 * its click handler and a press animation, so pressing a chip nudges it down. Tapping any chip
 * calls onNavigateToSettings; nothing here writes to onlineState.
 */
package com.norrilio.flick.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrilio.flick.data.ClipboardMode
import com.norrilio.flick.data.PcOnlineState

@Composable
internal fun ModeChipsContent(
    onNavigateToSettings: () -> Unit,
    onlineState: MutableState<PcOnlineState>,
) {
    Row(
        Modifier.fillMaxWidth().padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The list order sets the on-screen order. It also ties each chip to its remembered
        // interaction source, because remember inside the loop is matched by call position.
        listOf(
            ClipboardMode.SMART_MULTI to "01 MULTI",
            ClipboardMode.FORCE_PATH to "02 PATH",
            ClipboardMode.FORCE_IMAGE to "03 BITMAP",
        ).forEach { (mode, label) ->
            val isSelected = onlineState.value.clipboardMode == mode
            // The same source is passed to clickable below. This lets collectIsPressedAsState see
            // presses on this chip only.
            val interactionSource = remember { MutableInteractionSource() }
            val isPressed by interactionSource.collectIsPressedAsState()
            // The chip's content slides from 0.dp to 2.dp down while pressed and animates back on
            // release. With no ripple, this is the only press feedback.
            val offset by animateDpAsState(if (isPressed) 2.dp else 0.dp, label = "ModePress")
            // The selected chip gets a dark fill under its padding. This shows as a 3.dp strip
            // below the gradient, a raised edge.
            val color =
                if (isSelected) Color(0xFF882200) else Color.Transparent
            val borderColor =
                if (isSelected) Color.White.copy(alpha = 0.3f) else Color(0xFF282C36)

            // The order matters. The clip and fill come before the padding and offset, so the
            // strip stays in place while the inner layers move. Weight 1f splits the row's width
            // evenly, after the 6.dp gaps.
            val baseModifier = Modifier.weight(1f).height(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(color)
                .padding(bottom = if (isSelected) 3.dp else 0.dp)
                .offset(y = offset)

            // The gradient, border and click area are drawn inside the padded, offset region. So
            // they shift down on press while the dark strip does not.
            val chipModifier = if (isSelected) {
                baseModifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFFF5500),
                                Color(0xFFE63800)
                            )
                        )
                    )
                    .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                    .clickable(interactionSource, null) { onNavigateToSettings() }
            } else {
                // Unselected chips have no bottom padding, so their flat fill covers the full
                // 40.dp height.
                baseModifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF16181E))
                    .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                    .clickable(interactionSource, null) { onNavigateToSettings() }
            }

            Box(
                modifier = chipModifier,
                contentAlignment = Alignment.Center
            ) {
                // Selected labels are white on the orange gradient. The others use the theme's
                // onSurfaceVariant.
                Text(
                    label,
                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
