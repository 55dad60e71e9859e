/*
 * Renders the paired-PC telemetry area inside a lazy list item. With zero or one paired PC it
 * shows a single HardwareTelemetryCard, and with more it shows a horizontal pager of cards with
 * dot indicators underneath. Every card reads the same online, upload and pinging values, so those
 * values are shared across pages rather than held per PC. Each card's ping action passes the
 * active-PC, pinging and online state holders to checkPcHealth along with the scope, context and
 * preferences.
 */
package com.norrilio.flick.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.data.PcOnlineState
import com.norrilio.flick.service.ActiveUploadState
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.PairedPcCardsContent(
    allPaired: List<PairedPc>,
    scope: CoroutineScope,
    context: Context,
    preferences: FlickPreferences,
    activePcState: MutableState<PairedPc?>,
    onlineStateState: MutableState<PcOnlineState>,
    uploadStateState: State<ActiveUploadState>,
    isPingingState: MutableState<Boolean>,
    pagerState: PagerState
) {
    if (allPaired.size <= 1) {
        // When allPaired is empty this falls back to the active PC, and the !! throws if that is
        // also null, so this branch needs either one paired PC or a non-null active PC.
        val displayPc = allPaired.firstOrNull() ?: activePcState.value!!
        // isActive is fixed to true because the only card shown is treated as the active one.
        HardwareTelemetryCard(
            pc = displayPc,
            isActive = true,
            onlineState = onlineStateState.value,
            uploadState = uploadStateState.value,
            isPinging = isPingingState.value,
            onPingClick = { checkPcHealth(scope, activePcState, isPingingState, context, preferences, onlineStateState) }
        )
    } else {
        // Multi-Device Horizontal Pager Layout
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The page count comes from pagerState, while each page indexes allPaired, so the
            // state's page count must not exceed allPaired.size or the lookup throws. A page
            // counts as active only when its PC equals activePcState.value.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                pageSpacing = 14.dp,
                pageContent = { page ->
                    val pc = allPaired[page]
                    HardwareTelemetryCard(
                        pc = pc,
                        isActive = pc == activePcState.value,
                        onlineState = onlineStateState.value,
                        uploadState = uploadStateState.value,
                        isPinging = isPingingState.value,
                        onPingClick = { checkPcHealth(scope, activePcState, isPingingState, context, preferences, onlineStateState) }
                    )
                }
            )

            // Pager Indicator dots
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Draws one dot per paired PC, and the dot matching pagerState.currentPage is
                // drawn larger and in the primary color. For example, with three PCs on page 1,
                // the middle dot is 8 dp and the outer two are 5 dp.
                allPaired.forEachIndexed { index, _ ->
                    val isSelected = pagerState.currentPage == index
                    val indicatorSize = if (isSelected) 8.dp else 5.dp
                    val indicatorColor = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    }
                    
                    // The clip comes before the background so the fill is painted as a circle.
                    // Reversing that order would paint a square.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(indicatorSize)
                            .clip(CircleShape)
                            .background(indicatorColor)
                    )
                }
            }
        }
    }
}
