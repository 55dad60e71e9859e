package com.norrilio.flick

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.norrilio.flick.data.FlickPreferences
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.stubs.AndroidKeyStoreStandIn
import com.norrilio.flick.stubs.PcStandIn
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

typealias FlickRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val appContext: android.content.Context get() = ApplicationProvider.getApplicationContext()
val prefs: FlickPreferences get() = FlickPreferences(appContext)

/** The device key store stand-in and a PC stand-in for one test; the PC is closed after it. */
class StandIns : ExternalResource() {
    lateinit var pc: PcStandIn
    override fun before() {
        AndroidKeyStoreStandIn.install()
        pc = PcStandIn().start(beaconIntervalMs = 300)
        // The first HTTP call in a fresh Robolectric sandbox loads (and instruments) OkHttp, which can
        // outlast the app's sub-second ping timeouts: make it here, with time to spare.
        com.norrilio.flick.network.FlickHttpClient.ping(pc.address, pc.port, connectTimeoutMs = 20_000, readTimeoutMs = 20_000)
    }
    override fun after() {
        pc.close()
        AndroidKeyStoreStandIn.uninstall()
    }

    /** Stores the stand-in as paired over HTTP (token form) and active, as a finished pairing would. */
    fun pairOverHttp(): PairedPc {
        val token = "t-" + System.nanoTime()
        pc.pairedClients[prefs.getClientId()] = token
        return PairedPc(pc.pcId, pc.pcName, pc.address, pc.port, token).also { prefs.savePairedPc(it) }
    }
}

/** Waits for [condition], running the main looper's posted work (coroutines on Dispatchers.Main) meanwhile. */
fun FlickRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(android.os.Looper.getMainLooper()).idle()
    condition()
}

fun FlickRule.waitForToast(text: String) = try {
    waitFor { ShadowToast.getTextOfLatestToast()?.contains(text) == true }
} catch (e: Throwable) {
    throw AssertionError("expected a message with \"$text\", the latest is \"${ShadowToast.getTextOfLatestToast()}\"", e)
}

/** Leaves Home for Settings and comes back, so Home reads what is stored now. */
fun FlickRule.reloadHome() {
    onNode(androidx.compose.ui.test.hasContentDescription("Settings")).performClick()
    waitForIdle()
    activity.onBackPressedDispatcher.onBackPressed()
    waitForIdle()
}

/**
 * Answers the permission request the activity made last, as the system's dialog does (the activity takes
 * one request at a time, so the one made at launch has to be answered before another). Returns what was asked.
 */
fun FlickRule.answerPermissionRequest(granted: Boolean): List<String> {
    waitForIdle()
    val request = shadowOf(activity).lastRequestedPermission
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
    val data = Intent()
        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
    waitForIdle()
    return request.requestedPermissions.toList()
}

/** Answers the file picker the screen launched with these files. */
fun FlickRule.pickFiles(vararg uris: Uri) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult
    val result = Intent().apply {
        clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
    }
    shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
}

/** A content provider of test files: name and size from query, bytes from openFile, type by extension. */
class TestFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            files[uri]?.let { addRow(arrayOf(it.name, it.length())) }
        }
    override fun getType(uri: Uri) = when (files[uri]?.extension) {
        "png" -> "image/png"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        private val files = mutableMapOf<Uri, File>()

        fun add(file: File): Uri {
            Robolectric.setupContentProvider(TestFiles::class.java, "flick.test.files")
            return Uri.parse("content://flick.test.files/${file.name}").also { files[it] = file }
        }
    }
}

/**
 * A QR reader for the frames made here, which hold nothing but the code: zxing's finder misses a few
 * percent of such flawless synthetic codes, and reads all of them as pure barcodes.
 */
fun qrReader() = com.google.zxing.MultiFormatReader().apply {
    setHints(mapOf(
        com.google.zxing.DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        com.google.zxing.DecodeHintType.PURE_BARCODE to true
    ))
}

/** A camera frame (Y plane only) showing [text] as a QR code, or a blank frame for null. */
fun qrFrame(text: String?, size: Int = 400): ImageProxy {
    val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
    val luminance = ByteArray(size * size) { i -> if (matrix?.get(i % size, i / size) == true) 0 else -1 }
    val plane = Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
        when (m.name) { "getBuffer" -> ByteBuffer.wrap(luminance); "getRowStride" -> size; "getPixelStride" -> 1; else -> null }
    } as ImageProxy.PlaneProxy
    return Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
        when (m.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; "getFormat" -> 35; else -> null }
    } as ImageProxy
}

/** Waits until a node that [matcher] matches exists, scrolling the screen's list to it. */
fun FlickRule.waitForNode(matcher: androidx.compose.ui.test.SemanticsMatcher, timeoutMs: Long = 15_000) = waitFor(timeoutMs) {
    runCatching { onNode(hasScrollAction()).performScrollToNode(matcher) }
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

fun FlickRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) = waitForNode(hasText(text, substring), timeoutMs)
