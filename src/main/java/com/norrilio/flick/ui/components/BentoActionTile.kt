/*
 * Draws two keycap-style buttons whose raised face sits on a darker base inside a Box clipped to
 * rounded corners. In each, a remembered interaction source is handed to clickable, so its pressed
 * state drives animations that slide the face downward over 50 ms and uncover the base. The tile
 * also shrinks the base lip under the face and lays out an optional key badge, an icon, an
 * uppercase label and an optional sub-label. The two composables share no state; each remembers
 * its own interaction source per call site.
 */
package com.norrilio.flick.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keycap-style tile: a raised key surface drawn over a darker shadow base
 * that sinks when pressed.
 */
@Composable
fun BentoActionTile(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subLabel: String = "",
    functionKey: String = "",
    isAccentOrange: Boolean = false,
    height: Dp = 96.dp
) {
    // Remembered so the same source survives recomposition; the clickable below reports presses
    // into it, which is the only input to isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    // Ripple indication is turned off on the clickable, so the press is shown only by the offset,
    // lip and colour changes driven from this value.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Dynamic physical feedback translation animations
    val pressOffsetY by animateDpAsState(
        targetValue = if (isPressed) 5.dp else 0.dp,
        animationSpec = tween(50),
        label = "KeycapPressTravel"
    )

    // Slide animation shadow lip resizing
    val shadowLipHeight by animateDpAsState(
        targetValue = if (isPressed) 1.dp else 6.dp,
        animationSpec = tween(50),
        label = "KeycapShadowLip"
    )

    // Keycap shadow physical colors
    val baseShadowColor = if (isAccentOrange) Color(0xFF7A1E00) else Color(0xFF08090C) // Darker stem shadows
    // Chosen anew on each recomposition from the two flags, so the colours switch at once while
    // the offset and lip animate over 50 ms.
    val upperKeycapGradient = if (isAccentOrange) {
        if (isPressed) Brush.verticalGradient(listOf(Color(0xFFE63E00), Color(0xFFCC3300))) // Darkened press state
        else Brush.verticalGradient(listOf(Color(0xFFFF5500), Color(0xFFE63800))) // Free state
    } else {
        if (isPressed) Brush.verticalGradient(listOf(Color(0xFF22252C), Color(0xFF181A1F))) // Pressed state
        else Brush.verticalGradient(listOf(Color(0xFF353944), Color(0xFF22252D))) // Free state
    }

    // Accent tiles get a translucent white edge; the default tile gets a solid grey one.
    val bezelStroke = if (isAccentOrange) Color(0xFFFFFFFF).copy(alpha = 0.4f) else Color(0xFF4C5260)

    // Used for the label at full strength and for the sub-label at 0.8 alpha.
    val contentColor = Color.White

    // The outer clip also clips the face, so any part pushed below the tile's height is cut off.
    // With the default 96 dp at rest, the face is 90 dp tall at offset 0 and a 6 dp base strip
    // shows at the bottom; fully pressed it is 95 dp at offset 5, so 5 dp of base shows on top and
    // 1 dp of the face is clipped.
    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(20.dp))
            .background(baseShadowColor) // Draw base layer of depth
            .border(1.dp, if (isAccentOrange) Color(0xFF992600) else Color(0xFF1E2128), RoundedCornerShape(20.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // Upper raised main surface button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height - shadowLipHeight)
                .offset(y = pressOffsetY) // Physical movement travel
                .clip(RoundedCornerShape(20.dp))
                .background(upperKeycapGradient)
                .border(1.dp, bezelStroke, RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // SpaceBetween pins the header row to the top and the label block to the bottom of the
            // padded face, whatever the tile height.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // Header row of key layout: Function indicator & Icon
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty functionKey draws no badge at all.
                    if (functionKey.isNotEmpty()) {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = if (isAccentOrange) Color.Black.copy(alpha = 0.35f) else Color(0xFF14161B),
                            border = BorderStroke(1.dp, if (isAccentOrange) Color.White.copy(0.25f) else Color(0xFF3E4350))
                        ) {
                            Text(
                                text = functionKey,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = if (isAccentOrange) Color.White else Color(0xFFFF5500),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    } else {
                        // Keeps the row at two children; with the Icon alone, SpaceBetween would
                        // place it at the start instead of the right edge.
                        Spacer(Modifier.size(1.dp))
                    }

                    // The label doubles as the icon's accessibility description.
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        modifier = Modifier.size(24.dp),
                        tint = if (isAccentOrange) Color.White else Color(0xFFFF5500)
                    )
                }

                // Footer content block: Header & SubLabel
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Kotlin's uppercase() is locale-independent; maxLines = 1 keeps long labels
                    // from pushing the footer into the header.
                    Text(
                        text = label.uppercase(),
                        color = contentColor,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // An empty sub-label adds neither the spacer nor the text, so the label sits
                    // on the bottom edge.
                    if (subLabel.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = subLabel,
                            color = contentColor.copy(alpha = 0.8f),
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Square keycap-style icon button that sinks into its shadow base when pressed.
 */
@Composable
fun BentoSquareButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 54.dp,
    containerColor: Color = Color(0xFF262932),
    iconTint: Color = Color.White
) {
    // Same pattern as the tile: the remembered source feeds the clickable, and ripple is disabled,
    // so only the travel shows a press.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Only the face moves here; unlike the tile there is no lip animation and the colours stay
    // fixed.
    val pressedOffsetY by animateDpAsState(
        targetValue = if (isPressed) 4.dp else 0.dp,
        animationSpec = tween(50),
        label = "SquareButtonTravel"
    )

    // The base is fully covered at rest. Pressed at the default 54 dp, the face spans 4 to 58 dp,
    // so a 4 dp base strip appears on top and the outer clip hides the bottom 4 dp of the face.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF0C0E11)) // Physical shadow under
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // fillMaxSize makes the face the same size as the base, so the offset alone creates the
        // sunken look.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = pressedOffsetY)
                .clip(RoundedCornerShape(16.dp))
                .background(containerColor)
                .border(1.dp, Color(0xFF3E4350), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The icon stays centred on the face and moves with it, since it is laid out inside
            // the offset Box.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(22.dp),
                tint = iconTint
            )
        }
    }
}
