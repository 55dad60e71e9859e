/*
 * Holds an upload's saved path, byte count, elapsed milliseconds and clipboard formats.
 */
package com.norrilio.flick.network

data class UploadResult(
    val savedPath: String,
    val bytesWritten: Long,
    val elapsedMs: Long,
    val clipboardFormats: List<String>,
)
