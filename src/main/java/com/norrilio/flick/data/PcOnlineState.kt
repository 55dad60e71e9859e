package com.norrilio.flick.data

/**
 * pingMs defaults to -1, never a real round trip; lastChecked defaults to creation time.
 */
data class PcOnlineState(
    val isOnline: Boolean = false,
    val pingMs: Long = -1L,
    val clipboardMode: ClipboardMode = ClipboardMode.SMART_MULTI,
    val lastChecked: Long = System.currentTimeMillis(),
    val isHotspotDirect: Boolean = false  // true if connected via the phone's hotspot
)
