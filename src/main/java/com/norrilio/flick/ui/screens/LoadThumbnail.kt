/*
 * Decodes an image file at reduced size and in RGB_565 to save memory, hands it to
 * ThumbnailCache.put under its path, then sets the state through showThumbnail on the main thread.
 * A missing file or any exception leaves the state unchanged.
 */
package com.norrilio.flick.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadThumbnail(path: String, bitmap: MutableState<Bitmap?>) {
    try {
        val file = File(path)
        if (!file.exists()) return
        // Read only the image dimensions first to pick a downsampling factor
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var sampleSize = 1
        val targetH = 320
        // Integer division, so a 1000-pixel-tall image gives 3; images up to 320 pixels tall
        // decode at full size.
        if (opts.outHeight > targetH) sampleSize = opts.outHeight / targetH
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize.coerceAtLeast(1)
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // A null decode result skips both the cache and the display.
        BitmapFactory.decodeFile(file.absolutePath, decodeOpts)?.let { decoded ->
            ThumbnailCache.put(path, decoded)
            withContext(Dispatchers.Main) { showThumbnail(decoded, bitmap) }
        }
    } catch (_: Exception) {
        // A thumbnail that cannot be decoded is simply not shown
    }
}
