/*
 * Shows a QR scanner for pairing when camera permission is granted, and a permission prompt when
 * it is not. When hasCameraPermission is true it hosts a CameraX preview and a frame analyzer,
 * draws a dark overlay with a clear scan window, and shows a footer panel driven by isPairing.
 * Each frame goes through a QR-only ZXing reader; the first non-empty result sets scanCompleted,
 * then markPairingStarted runs on Main and runPairing runs on IO with the decoded text. The three
 * MutableState flags come from the caller and are shared with it, and this code only reads
 * hasCameraPermission.
 */
package com.norrilio.flick.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.norrilio.flick.data.FlickPreferences
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * A composable function object, so an instance can be passed wherever a (PaddingValues) -> Unit
 * content lambda is expected; all state and callbacks arrive through the constructor.
 */
class PairingScannerScreenContent(
    private val scope: CoroutineScope,
    private val preferences: FlickPreferences,
    private val context: Context,
    private val onPairSuccess: () -> Unit,
    private val hasCameraPermission: MutableState<Boolean>,
    private val scanCompleted: MutableState<Boolean>,
    private val isPairing: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading the state inside composition subscribes to it, so when the flag turns true
            // the screen recomposes from the prompt into the camera view.
            if (hasCameraPermission.value) {
                // CameraX preview hosted inside an AndroidView
                AndroidView(
                    factory = { ctx ->
                        val previewView = PreviewView(ctx)
                        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                        val executor = Executors.newSingleThreadExecutor()

                        cameraProviderFuture.addListener({
                            // The listener runs on the main executor only after the future has
                            // completed, so this get() returns at once instead of blocking.
                            val cameraProvider = cameraProviderFuture.get()

                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }

                            // QR-only decoder hints
                            val hints = java.util.EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
                            // Limiting formats to QR_CODE keeps the reader from trying every
                            // barcode format on each frame.
                            hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
                            hints[DecodeHintType.TRY_HARDER] = true
                            hints[DecodeHintType.CHARACTER_SET] = "UTF-8"

                            // One reader is built per factory run and reused for every frame; it
                            // is only touched from the single analyzer thread.
                            val reader = MultiFormatReader().apply {
                                setHints(hints)
                            }

                            // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy
                            // are dropped and only the newest waits, so slow decoding skips frames
                            // rather than queueing them.
                            val imageAnalysis = ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()

                            // The analyzer runs on the single-thread executor, so frames are
                            // handled one at a time and never overlap.
                            imageAnalysis.setAnalyzer(executor) { imageProxy ->
                                try {
                                    // Once a code has been accepted, later frames are closed
                                    // without decoding until something clears the flag.
                                    if (!scanCompleted.value) {
                                        val decodedText = decodeQrFromImage(imageProxy, reader)
                                        // A null or empty result means the frame held no readable
                                        // code, and the loop simply waits for the next frame.
                                        if (!decodedText.isNullOrEmpty()) {
                                            // The flag is read again after decoding, which can
                                            // take a while; if it was set in the meantime, this
                                            // result is dropped.
                                            if (!scanCompleted.value) {
                                                // The flag is set on the analyzer thread before
                                                // anything is launched, so the next frame already
                                                // sees it and skips decoding while pairing runs.
                                                scanCompleted.value = true

                                                // Show the pairing indicator
                                                scope.launch(Dispatchers.Main) {
                                                    // This launch and the IO launch below are
                                                    // independent coroutines on different dispatchers,
                                                    // so this code does not fix which one starts first.
                                                    markPairingStarted(isPairing)
                                                }

                                                // Pair with the scanned PC. runPairing saves it and
                                                // reports success only after a real pairing; on
                                                // failure it clears the flags so scanning resumes.
                                                scope.launch(Dispatchers.IO) {
                                                    // The decoded text is handed over unchanged,
                                                    // together with both flags, so runPairing can update
                                                    // them when it finishes.
                                                    runPairing(decodedText, preferences, isPairing, context, onPairSuccess, scanCompleted)
                                                }
                                            }
                                        }
                                    }
                                } catch (e: Throwable) {
                                    // Throwable is caught so that a single failing frame is only
                                    // logged and the analyzer keeps receiving frames.
                                    android.util.Log.e("PairingScanner", "Error analyzing frame", e)
                                } finally {
                                    // The proxy is closed on every path; CameraX delivers no
                                    // further frames to the analyzer until the current one is
                                    // closed.
                                    try {
                                        imageProxy.close()
                                    } catch (e: Exception) {}
                                }
                            }

                            // bindToLifecycle needs a LifecycleOwner, but the factory's context
                            // may be a wrapper around the activity rather than the activity
                            // itself.
                            try {
                                // Find the LifecycleOwner by unwrapping the context
                                var owner: androidx.lifecycle.LifecycleOwner? = ctx as? androidx.lifecycle.LifecycleOwner
                                // A direct cast covers the common case; the loop is needed only
                                // for wrapper chains.
                                if (owner == null && ctx is android.content.ContextWrapper) {
                                    var cc: Context? = ctx
                                    // For example, a ContextThemeWrapper around an Activity fails
                                    // the first check, then baseContext yields the Activity and
                                    // the loop stops there. The loop ends without an owner once it
                                    // reaches a context that is not a ContextWrapper.
                                    while (cc is android.content.ContextWrapper) {
                                        if (cc is androidx.lifecycle.LifecycleOwner) {
                                            owner = cc
                                            break
                                        }
                                        cc = cc.baseContext
                                    }
                                }

                                // If no owner is found, nothing is bound: the preview stays empty,
                                // the analyzer never runs, and nothing is logged.
                                if (owner != null) {
                                    // Clearing earlier use cases first means a repeated factory
                                    // run replaces the previous binding instead of adding to it.
                                    cameraProvider.unbindAll()
                                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                                    // Binding to the owner's lifecycle makes the camera start and
                                    // stop with it, so this code never closes the camera itself.
                                    cameraProvider.bindToLifecycle(
                                        owner,
                                        cameraSelector,
                                        preview,
                                        imageAnalysis
                                    )
                                }
                            } catch (e: Exception) {
                                // A binding failure is only logged, which leaves the preview blank
                                // while the rest of the screen still renders.
                                android.util.Log.e("PairingScanner", "Error binding camera", e)
                            }
                        }, ContextCompat.getMainExecutor(ctx))

                        previewView
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Scanner target reticle overlay
                val outlineColor = MaterialTheme.colorScheme.primary
                
                // The overlay is drawn above the preview and fills the same area, so its
                // coordinates line up with the camera image on screen.
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    val canvasW = size.width
                    val canvasH = size.height
                    val reticleSize = 250.dp.toPx()
                    val left = (canvasW - reticleSize) / 2f
                    // The window is centred and then raised by 30dp. For example, on a 1080x2000
                    // px canvas at density 3 the window is 750 px, left = (1080-750)/2 = 165 and
                    // top = (2000-750)/2 - 90 = 535.
                    val top = (canvasH - reticleSize) / 2f - 30.dp.toPx()

                    // Dark overlay at 65% opacity
                    drawRect(color = Color.Black.copy(alpha = 0.65f))
                    
                    // Clear the scan window out of the overlay
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = Offset(left, top),
                        size = Size(reticleSize, reticleSize),
                        cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
                        blendMode = androidx.compose.ui.graphics.BlendMode.Clear
                    )

                    // Corner brackets around the scan window
                    val cornerLen = 32.dp.toPx()
                    // Each bracket below is two lines that start at a window corner and run
                    // cornerLen inward along the two edges meeting there.
                    val strokeWidth = 4.dp.toPx()

                    // Top Left Bracket
                    drawLine(outlineColor, Offset(left, top), Offset(left + cornerLen, top), strokeWidth, StrokeCap.Square)
                    // The square caps extend each line by half the stroke width, so the two lines
                    // of a bracket meet as a solid corner.
                    drawLine(outlineColor, Offset(left, top), Offset(left, top + cornerLen), strokeWidth, StrokeCap.Square)

                    // Top Right Bracket
                    drawLine(outlineColor, Offset(left + reticleSize, top), Offset(left + reticleSize - cornerLen, top), strokeWidth, StrokeCap.Square)
                    // Right-side brackets start at left + reticleSize and run back toward the
                    // centre by subtracting cornerLen.
                    drawLine(outlineColor, Offset(left + reticleSize, top), Offset(left + reticleSize, top + cornerLen), strokeWidth, StrokeCap.Square)

                    // Bottom Left Bracket
                    drawLine(outlineColor, Offset(left, top + reticleSize), Offset(left + cornerLen, top + reticleSize), strokeWidth, StrokeCap.Square)
                    // Bottom brackets start at top + reticleSize and run upward by subtracting
                    // cornerLen.
                    drawLine(outlineColor, Offset(left, top + reticleSize), Offset(left, top + reticleSize - cornerLen), strokeWidth, StrokeCap.Square)

                    // Bottom Right Bracket
                    drawLine(outlineColor, Offset(left + reticleSize, top + reticleSize), Offset(left + reticleSize - cornerLen, top + reticleSize), strokeWidth, StrokeCap.Square)
                    // This corner uses both offsets, so its lines run up and to the left from the
                    // window's bottom-right point.
                    drawLine(outlineColor, Offset(left + reticleSize, top + reticleSize), Offset(left + reticleSize, top + reticleSize - cornerLen), strokeWidth, StrokeCap.Square)

                    // Targeting Crosshair marks
                    val crossX = left + reticleSize / 2f
                    // The crosshair sits at the exact centre of the window, which includes the
                    // 30dp upward shift.
                    val crossY = top + reticleSize / 2f
                    // Each arm reaches crossLen either side of the centre, giving a cross 16dp
                    // wide and 16dp tall.
                    val crossLen = 8.dp.toPx()
                    // A 60% alpha and a 1.5dp stroke keep the crosshair lighter than the 4dp
                    // corner brackets.
                    drawLine(outlineColor.copy(alpha = 0.6f), Offset(crossX - crossLen, crossY), Offset(crossX + crossLen, crossY), 1.5.dp.toPx())
                    drawLine(outlineColor.copy(alpha = 0.6f), Offset(crossX, crossY - crossLen), Offset(crossX, crossY + crossLen), 1.5.dp.toPx())
                }

                // Pairing status footer panel
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(20.dp)
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp)),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                    tonalElevation = 0.dp,
                    shadowElevation = 8.dp
                ) {
                    // The panel content receives the isPairing state, which the analyzer sets
                    // while the scanned PC is being paired.
                    PairingStatusContent(isPairing)
                }
            } else {
                // Camera permission request
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon is decorative, so contentDescription is null and accessibility
                    // services skip it.
                    Icon(
                        Icons.Rounded.CameraAlt,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // White text is set directly rather than taken from the theme, which assumes
                    // the background behind this column is dark.
                    Text(
                        text = "OPTICAL SENSOR ARMED",
                        color = Color.White,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Camera sensor access is required to optically decode the out-of-band TLS pairing matrix.",
                        color = Color.LightGray,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // The button only starts the system permission request; the launcher's own
                    // result callback handles the answer, and nothing in this class changes
                    // hasCameraPermission.
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White
                        )
                    ) {
                        // The button label comes from a separate composable, so its text is
                        // defined outside this class.
                        PairingScannerButtonLabel()
                    }
                }
            }
        }
    }
}
