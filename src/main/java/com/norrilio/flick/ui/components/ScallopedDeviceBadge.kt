/*
 * Draws a round reel-style badge on a Compose Canvas: a dark platter, an outer ring, a faint inner
 * rim, three rotating spokes and a center hub, with a bolt icon on top. One infinite transition
 * drives the spoke rotation. isSpinning selects a 1.2 s turn; otherwise isOnline selects a 10 s
 * turn, and offline holds the spokes still. isOnline also picks the ring, hub and icon colours,
 * and the badge is clickable only when onClick is non-null.
 */
package com.norrilio.flick.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The size parameter sets the Box size, and 0.38 of it sets the icon size, so the bolt scales with
 * the badge.
 */
@Composable
fun ScallopedDeviceBadge(
    isOnline: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    isSpinning: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Determine spin parameters based on dynamic state
    val infiniteTransition = rememberInfiniteTransition(label = "SpoolSpinTransition")

    // isSpinning is checked first, so a spinning badge gets the fast turn even when isOnline is
    // false. Each branch yields a State<Float> that `by` reads as rotationAngle.
    val rotationAngle by if (isSpinning) {
        // High-speed spin while busy
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(1200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "TapeSpoolFast"
        )
    } else if (isOnline) {
        // Idle connected mode (Slow rotating spindle)
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(10000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "TapeSpoolIdle"
        )
    } else {
        // This remembered state is never written, so offline spokes keep angle 0, with the first
        // spoke pointing along the +x axis.
        remember { mutableFloatStateOf(0f) } // Disconnected mode (Static spindle)
    }

    val orangeColor = Color(0xFFFF4400)
    val outerPlatterColor = Color(0xFF181A1E)
    val rimBorderColor = Color(0xFF383D48)
    val spokeColor = Color(0xFF555B68)

    // Only clickable when a handler is given
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    
    Box(
        modifier = modifier
            .size(size)
            .then(clickModifier),
        contentAlignment = Alignment.Center
    ) {
        // The Canvas fills the Box, so inside the draw scope this.size is the box size in pixels.
        // It shadows the Dp parameter named size, which is why the code writes this.size.
        Canvas(modifier = Modifier.matchParentSize()) {
            val cx = this.size.width / 2f
            val cy = this.size.height / 2f
            // The smaller half-dimension keeps the circle inside non-square boxes. Subtracting 2
            // dp leaves room for the stroke, e.g. a 56 dp box at density 1 gives 28 - 2 = 26 px.
            val outerRadius = minOf(cx, cy) - 2.dp.toPx()

            // 1. Draw Outer Platter
            drawCircle(
                color = outerPlatterColor,
                radius = outerRadius,
                center = Offset(cx, cy)
            )

            // 2. Draw Spindle Ring (rim color when online, darker when offline)
            val ringColor = if (isOnline) rimBorderColor else Color(0xFF262930)
            // The stroke uses the platter's radius and is centered on its edge, so half of the 2
            // dp width lies outside the filled disc.
            drawCircle(
                color = ringColor,
                radius = outerRadius,
                center = Offset(cx, cy),
                style = Stroke(width = 2.dp.toPx())
            )

            // 3. Draw Inner Reel Container Rim
            val reelRimRadius = outerRadius * 0.72f
            drawCircle(
                color = Color.White.copy(alpha = 0.08f),
                radius = reelRimRadius,
                center = Offset(cx, cy),
                style = Stroke(width = 1.dp.toPx())
            )

            // 4. Rotate Tape Hub Spokes
            rotate(degrees = rotationAngle, pivot = Offset(cx, cy)) {
                // Three spokes at equal spacing give 120 degrees between them.
                val spokesCount = 3
                for (i in 0 until spokesCount) {
                    // Converts degrees to radians for cos and sin, giving 0, about 2.094 and about
                    // 4.189 rad for i = 0, 1, 2.
                    val angle = (i * (360f / spokesCount)) * (PI.toFloat() / 180f)
                    
                    // Inner connection points (center hub boundary)
                    val innerRadius = outerRadius * 0.38f
                    // Spokes start at the hub radius of 0.38. The round cap pokes slightly inward,
                    // and the hub disc drawn later covers it.
                    val startX = cx + innerRadius * cos(angle)
                    val startY = cy + innerRadius * sin(angle)
                    
                    // Outer reach points (spoke ends)
                    val spokeReachRadius = outerRadius * 0.82f
                    // 0.82 reaches past the 0.72 inner rim, so the spokes cross it. With
                    // outerRadius 26 px, each spoke runs from about 9.88 px to 21.32 px from the
                    // center.
                    val endX = cx + spokeReachRadius * cos(angle)
                    val endY = cy + spokeReachRadius * sin(angle)
                    
                    drawLine(
                        color = spokeColor,
                        start = Offset(startX, startY),
                        end = Offset(endX, endY),
                        strokeWidth = 2.5.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }
            }

            // 5. Paint Center Hub Disc (orange when online)
            val centerHubRadius = outerRadius * 0.38f
            // The hub is drawn after the rotate block, so it paints over the inner spoke ends
            // whatever the angle.
            val centerColor = if (isOnline) orangeColor else Color(0xFF2B2E36)
            drawCircle(
                color = centerColor,
                radius = centerHubRadius,
                center = Offset(cx, cy)
            )
            
            // Core center drill hole border
            if (isOnline) {
                // This stroke is online-only and shares the hub radius, outlining the orange disc
                // with a translucent white edge.
                drawCircle(
                    color = Color.White.copy(alpha = 0.4f),
                    radius = centerHubRadius,
                    center = Offset(cx, cy),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

        // Render the sync/lightning bolt icon in the center
        Icon(
            imageVector = Icons.Rounded.Bolt,
            contentDescription = "Sync",
            modifier = Modifier.size(size * 0.38f),
            // Bolt is white on the orange center hub, or grey when offline
            tint = if (isOnline) Color.White else Color(0xFF888F9C)
        )
    }
}
