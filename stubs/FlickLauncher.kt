// The host's part of starting Flick here (not a test): Robolectric stands in for the device. It installs the
// device key store stand-in, starts the PC stand-in, launches MainActivity, lets it settle, writes a PNG of
// the screen to target/flick-home.png and prints the screen's text. Run by the README's start command.
package com.norrilio.flick.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.norrilio.flick.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowLocalOnlyHotspot::class], qualifiers = "w411dp-h891dp-xxhdpi")
class FlickLauncher {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        PcStandIn().start().use { pc ->
            println("PC stand-in ${pc.pcName} at ${pc.address}:${pc.port}; QR v2: ${pc.qrV2()}  QR JSON: ${pc.qrJson()}")
            val settleUntil = System.currentTimeMillis() + 4000
            while (System.currentTimeMillis() < settleUntil) { app.mainClock.advanceTimeBy(100); Thread.sleep(100) }
            app.waitForIdle()
            val root = app.onRoot().fetchSemanticsNode()
            val view = (root.root as ViewRootForTest).view
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val png = File("target/flick-home.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: $png (${bitmap.width}x${bitmap.height})")
            println("Screen text:")
            printText(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
    }

    private fun printText(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach { printText(it) }
    }
}
