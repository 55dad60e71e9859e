/*
 * Builds one FlickCardItem per Uri, in input order. For each Uri it reads the MIME type, display
 * name and size through the content resolver and loads a thumbnail, passing 1080. It then appends
 * the whole batch to deckItems in one addAll on the main dispatcher.
 */
package com.norrilio.flick.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDeckItems(
    uris: List<Uri>,
    context: Context,
    deckItems: SnapshotStateList<FlickCardItem>
) {
    val loaded = uris.mapIndexed { idx, uri ->
        val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // These defaults stay when the query returns null, has no row or lacks a column. The first
        // Uri gets the name "File 1".
        var name = "File ${idx + 1}"
        var sizeStr = ""
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) name = cursor.getString(nameIndex) ?: name
                    if (sizeIndex != -1) sizeStr = formatBytes(cursor.getLong(sizeIndex))
                }
            }
        } catch (ignored: Exception) {}

        val isImg = mimeType.startsWith("image/")
        val isVid = mimeType.startsWith("video/")
        // The PDF check also matches a display name ending in .pdf, whatever the MIME type is.
        val isPdf = mimeType == "application/pdf" || name.endsWith(".pdf", ignoreCase = true)
        val bmp = loadMediaThumbnail(context, uri, mimeType, name, 1080)
        FlickCardItem(uri, name, sizeStr, isImg, isVid, isPdf, bmp)
    }
    withContext(Dispatchers.Main) { deckItems.addAll(loaded) }
}
