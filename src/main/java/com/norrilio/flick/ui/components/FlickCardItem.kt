/*
 * Immutable value holding one file's card data: optional URI, name, preformatted size text, kind
 * flags and bitmap.
 */
package com.norrilio.flick.ui.components

import android.graphics.Bitmap
import android.net.Uri

/**
 * Only isImage must be passed; isVideo and isPdf default to false, bitmap to null.
 */
data class FlickCardItem(
    val uri: Uri?,
    val fileName: String,
    val fileSizeStr: String,
    val isImage: Boolean,
    val isVideo: Boolean = false,
    val isPdf: Boolean = false,
    val bitmap: Bitmap? = null
)
