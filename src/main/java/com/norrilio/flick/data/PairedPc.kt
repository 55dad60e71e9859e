package com.norrilio.flick.data

/**
 * lastSeenEpochMs defaults to construction time; copy() keeps the existing value unless one is
 * passed.
 */
data class PairedPc(
    val pcId: String,
    val pcName: String,
    val lastKnownIp: String,
    val port: Int = 45455,
    val authToken: String = "",
    val lastSeenEpochMs: Long = System.currentTimeMillis(),
    /** SPKI pin of the PC's TLS certificate. Empty when not set. */
    val pcSpkiPin: String = "",
    /** Secret shared with the paired PC. Empty when not set. */
    val pairSecret: String = ""
)
