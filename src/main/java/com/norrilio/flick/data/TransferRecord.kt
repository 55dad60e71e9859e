/*
 * Holds one file transfer's outcome: name, MIME type, byte count, duration, success flag and
 * optional thumbnail path.
 */
package com.norrilio.flick.data

import java.util.UUID

/**
 * Defaults give each new record a random UUID id and the current epoch milliseconds as timestamp.
 */
data class TransferRecord(
    val id: String = UUID.randomUUID().toString(),
    val fileName: String,
    val mimeType: String,
    val bytes: Long,
    val elapsedMs: Long,
    val success: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val thumbnailPath: String? = null
)
