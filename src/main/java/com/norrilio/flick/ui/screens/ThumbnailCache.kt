package com.norrilio.flick.ui.screens

import android.graphics.Bitmap
import android.util.LruCache

/**
 * In-memory cache for thumbnails, with a capacity equivalent to roughly 1/8 of the application's available memory (in KB).
 */
object ThumbnailCache {
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * Sizes are in KB. A 256 MB heap gives 262144 / 8 = 32768 KB, with a 1024 KB floor.
     */
    private val cacheSize = (maxMemory / 8).coerceAtLeast(1024)

    private val lru = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // At least 1 KB, so tiny bitmaps still count against the KB capacity.
            return (value.byteCount / 1024).coerceAtLeast(1)
        }
    }

    fun get(path: String): Bitmap? = lru.get(path)
    fun put(path: String, bitmap: Bitmap) { lru.put(path, bitmap) }
}
