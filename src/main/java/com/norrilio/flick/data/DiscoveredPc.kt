/*
 * Holds one PC found by discovery: its identity, address and port, and optional auth tags;
 * timestamp defaults to the time the object is built.
 */
package com.norrilio.flick.data

data class DiscoveredPc(
    val pcId: String,
    val pcName: String,
    val ip: String,
    val port: Int = 45455,
    val version: String = "2.0.0",
    val timestamp: Long = System.currentTimeMillis(),
    val authTag: String = "",
    val authTags: Map<String, String> = emptyMap()
)
