/*
 * Helpers for the cards' text and preview images. formatBytes turns a count into a one-decimal
 * size, and loadMediaThumbnail chooses a decoder from the MIME type (images, video frames, or PDF
 * first pages). Each path ends with a bitmap no longer than maxSize on its long side, and image
 * and video bitmaps are sized by scaleDown.
 */
package com.norrilio.flick.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.Locale

/** A byte count as a card shows it: 512 B, 1.5 KB, 3.2 MB, 1.1 GB. */
fun formatBytes(bytes: Long): String {
    // Below 1 KB the exact count is shown, with no decimals.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Divides by 1024 until the value is under 1024 or the unit is TB. For example, 1,572,864
    // bytes becomes 1536 KB and then 1.5 MB.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // Locale.ROOT keeps the decimal point a dot on every device locale.
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/**
 * A thumbnail no larger than [maxSize] on its longer side for an image, a video (a frame) or a PDF
 * (its first page); null for anything else or when it can't be read.
 */
fun loadMediaThumbnail(context: Context, uri: Uri, mimeType: String, name: String, maxSize: Int): Bitmap? = try {
    when {
        mimeType.startsWith("image/") -> {
            // The first pass reads only the dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Finds the largest power-of-two subsample that stays at or above maxSize. For a
            // 4000×3000 image and 320, the checks give 2000, 1000 and 500, then 250 stops the
            // loop, so the sample is 8 (500×375). scaleDown then makes that 320×240.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }?.let { scaleDown(it, maxSize) }
        }
        mimeType.startsWith("video/") -> {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.frameAtTime?.let { scaleDown(it, maxSize) }
            } finally {
                // Released in finally, so a failed setDataSource does not leak the retriever.
                retriever.release()
            }
        }
        // A PDF is matched by type or by a ".pdf" name, because providers may report a generic
        // type.
        mimeType == "application/pdf" || name.endsWith(".pdf", ignoreCase = true) ->
            context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                PdfRenderer(fd).use { renderer ->
                    renderer.openPage(0).use { page ->
                        val scale = maxSize.toFloat() / maxOf(page.width, page.height)
                        val bitmap = Bitmap.createBitmap(
                            (page.width * scale).toInt().coerceAtLeast(1),
                            (page.height * scale).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888
                        )
                        // PDF pages render onto a transparent bitmap, so a white fill gives them a
                        // paper background.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap
                    }
                }
            }
        else -> null
    }
} catch (_: Exception) {
    // Any failure to read or decode gives no thumbnail and never an exception.
    null
}

/**
 * Returns the same bitmap when it already fits. Otherwise it keeps the aspect ratio, for example
 * 500×375 becomes 320×240.
 */
private fun scaleDown(bitmap: Bitmap, maxSize: Int): Bitmap {
    val longer = maxOf(bitmap.width, bitmap.height)
    if (longer <= maxSize) return bitmap
    val scale = maxSize.toFloat() / longer
    return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
}
