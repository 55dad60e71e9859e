package com.norrilio.flick.service

/** The upload in progress, shown on the PC's card; the default value means none. */
data class ActiveUploadState(
    val isUploading: Boolean = false,
    val fileName: String = "",
    val fileIndex: Int = 0,
    val fileCount: Int = 0,
    val bytesSent: Long = 0L,
    val totalBytes: Long = -1L,
    val speedBps: Long = 0L,
    val isTurbo: Boolean = false
)
