/*
 * Sends shared content to the active paired PC. sendText posts clipboard text, and sendFiles
 * uploads a list of content URIs in order. Both first go through activeTarget, which tells the
 * user why and stops when there is no active PC or no reachable address. sendFiles reads each
 * URI's name, type and size, may set up a Turbo Link session, and uploads each file, writing its
 * progress to _state. It then records a TransferRecord with an optional cached thumbnail for each
 * file. The finally block tears Turbo Link down and puts _state back to its default, and only then
 * is the user told the outcome.
 */
package com.norrilio.flick.service

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.data.TransferRecord
import com.norrilio.flick.network.FlickHttpClient
import com.norrilio.flick.network.PcAutoRouter
import com.norrilio.flick.network.TurboLinkController
import com.norrilio.flick.ui.components.loadMediaThumbnail
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Sends flicked files to the active PC, one batch at a time, over Turbo Link when it is on and the
 * batch is big enough, else over the LAN, and clipboard text. Holds the state of the upload that is
 * running.
 */
object UploadManager {
    /** How long a PC that acknowledged Turbo Link is given to get back on the LAN. */
    private const val LAN_RECOVERY_WAIT_MS = 3_000L

    /**
     * Only sendFiles writes this. The finally block puts it back to the default, so watchers of
     * state see isUploading false once a batch ends, fails or is cancelled.
     */
    private val _state = MutableStateFlow(ActiveUploadState())
    val state: StateFlow<ActiveUploadState> = _state.asStateFlow()

    /**
     * size is -1 when the provider gives no size. Callers clamp it to 0 where a count is needed.
     */
    private data class PickedFile(val uri: Uri, val name: String, val mimeType: String, val size: Long)

    /** The active PC and its address, or null (and the user told why). */
    private suspend fun activeTarget(context: Context, preferences: FlickPreferences): Pair<PairedPc, String>? {
        // Returning null here already shows the error, so callers just return.
        val pc = preferences.getActivePc()
        if (pc == null) {
            HapticHelper.triggerError(context, "No paired PC")
            return null
        }
        // A null address gets its own message, naming the PC, so the user can tell "not paired"
        // from "not reachable".
        val ip = PcAutoRouter.resolveTargetIp(context, pc)
        if (ip == null) HapticHelper.triggerError(context, "${pc.pcName} is not reachable")
        return ip?.let { pc to it }
    }

    /** Posts [text] to the active PC's clipboard. */
    suspend fun sendText(context: Context, text: String) = withContext(Dispatchers.IO) {
        // The clipboard text goes to the resolved address, not to the PC's stored lastKnownIp.
        val (pc, ip) = activeTarget(context, FlickPreferences(context)) ?: return@withContext
        FlickHttpClient.sendClipboardText(ip, pc.port, pc.authToken, pc.pcSpkiPin, text).fold(
            onSuccess = { HapticHelper.triggerSuccess(context, "Text sent to ${pc.pcName}") },
            onFailure = { HapticHelper.triggerError(context, it.message ?: "Text not sent") }
        )
    }

    /**
     * Runs on the IO dispatcher. Files are sent one after another, never in parallel, because
     * there is a single _state that describes one file at a time.
     */
    suspend fun sendFiles(context: Context, uris: List<Uri>) = withContext(Dispatchers.IO) {
        val preferences = FlickPreferences(context)
        val (pc, resolvedIp) = activeTarget(context, preferences) ?: return@withContext
        var lanIp = resolvedIp
        // idx only feeds the fallback name, so the first unnamed URI becomes "File 1".
        val files = uris.mapIndexed { idx, uri -> describe(context, uri, idx) }

        var turbo: TurboLinkController.TurboSession? = null
        // Unknown sizes count as 0. For example, sizes of 10 MB and -1 add up to 10 MB, so files
        // of unknown size cannot push a batch over the Turbo threshold.
        if (preferences.isTurboLinkEnabled() &&
            files.sumOf { it.size.coerceAtLeast(0L) } >= FlickPreferences.TURBO_THRESHOLD_BYTES
        ) {
            val result = TurboLinkController.establishTurboLink(context, lanIp, pc)
            turbo = result.session
            // Turbo failed, but the PC has asked for time to rejoin the LAN. The code waits 3 s
            // and looks up the address again, and keeps the earlier address if that lookup finds
            // none.
            if (turbo == null && result.pcNeedsLanRecoveryWait) {
                delay(LAN_RECOVERY_WAIT_MS)
                lanIp = PcAutoRouter.resolveTargetIp(context, pc) ?: lanIp
            }
        }
        val targetIp = turbo?.turboIp ?: lanIp
        // One id is shared by every file of this call, together with batchIndex and batchTotal, so
        // the receiver can group them.
        val batchId = UUID.randomUUID().toString()
        var failed = 0
        try {
            // Each file starts at 0 bytes sent. totalBytes carries the raw size, which can be -1,
            // and the card shows an indeterminate bar for that.
            files.forEachIndexed { index, file ->
                _state.value = ActiveUploadState(true, file.name, index, files.size, 0L, file.size, 0L, turbo != null)
                val startedAt = System.currentTimeMillis()
                // The stream is opened lazily by the trailing lambda. A URI that cannot be opened
                // throws inside it, and that throw is expected to come back as a failed result and
                // be counted below.
                val result = FlickHttpClient.uploadStream(
                    targetIp, pc.port, pc.authToken, pc.pcSpkiPin, file.name, file.mimeType,
                    clipboardMode = preferences.getClipboardModeOverride(),
                    batchId = batchId, batchIndex = index, batchTotal = files.size, contentLength = file.size,
                    onProgress = { sent, _, speed -> _state.value = _state.value.copy(bytesSent = sent, speedBps = speed) }
                ) { context.contentResolver.openInputStream(file.uri) ?: throw IllegalStateException("Cannot read ${file.name}") }
                if (result.isFailure) failed++
                val uploaded = result.getOrNull()
                // A record is kept for failures too. Without a result, bytes falls back to the
                // known size (or 0), and time falls back to the wall-clock time since startedAt.
                preferences.recordTransfer(
                    TransferRecord(
                        fileName = file.name,
                        mimeType = file.mimeType,
                        bytes = uploaded?.bytesWritten ?: file.size.coerceAtLeast(0L),
                        elapsedMs = uploaded?.elapsedMs ?: (System.currentTimeMillis() - startedAt),
                        success = result.isSuccess,
                        thumbnailPath = saveThumbnail(context, file)
                    )
                )
            }
        } finally {
            // teardown is called even when turbo is null, and also when an exception or
            // cancellation ends the loop early.
            TurboLinkController.teardown(turbo, pc)
            _state.value = ActiveUploadState()
        }
        // This is reached only when the loop ends without throwing. An empty uris list reports
        // success with "Sent 0 file(s)".
        if (failed == 0) HapticHelper.triggerSuccess(context, "Sent ${files.size} file(s) to ${pc.pcName}")
        else HapticHelper.triggerError(context, "$failed of ${files.size} file(s) failed to send")
    }

    private fun describe(context: Context, uri: Uri, idx: Int): PickedFile {
        // The name and size defaults remain whenever the query fails, returns no row or lacks a
        // column.
        var name = "File ${idx + 1}"
        var size = -1L
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) name = cursor.getString(nameIndex) ?: name
                    // A SIZE column that is present but null still leaves -1, which means unknown.
                    if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        } catch (_: Exception) {}
        // The type comes from the resolver, not from the file name, and defaults to a generic
        // binary type.
        return PickedFile(uri, name, context.contentResolver.getType(uri) ?: "application/octet-stream", size)
    }

    /** Writes the file's thumbnail under cacheDir/thumbnails, where clearRecentTransfers deletes it. */
    private fun saveThumbnail(context: Context, file: PickedFile): String? = try {
        // 320 is the longest side in pixels. Anything loadMediaThumbnail cannot render gives null,
        // so no file is written.
        loadMediaThumbnail(context, file.uri, file.mimeType, file.name, 320)?.let { bitmap ->
            val dir = File(context.cacheDir, "thumbnails").apply { mkdirs() }
            // A random name per thumbnail, so two files with the same display name never overwrite
            // each other.
            val out = File(dir, "${UUID.randomUUID()}.jpg")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            out.absolutePath
        }
    } catch (_: Exception) {
        // Any error here leaves the record without a thumbnail and does not fail the transfer.
        null
    }
}
