/*
 * The QR scanner: the scanner shortcut asks for the camera, opens the scanner, and imports what it
 * returns. A picked PNG is decoded; Robolectric's camera stands in for the device and delivers a
 * preview frame.
 */
package earth.oneclick.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.EConfigType
import earth.oneclick.util.AngConfigManager
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraPreview
import me.dm7.barcodescanner.core.CameraWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app get() = AngApplication.CONTEXT
    /**
     * A trojan share link whose fragment, "scanned", becomes the imported node's remarks, as the
     * first test checks.
     */
    private val link = "trojan://pw@9.9.9.9:443?sni=q.test#scanned"

    /**
     * Encodes text as a size by size QR bit matrix, where true cells are the dark modules.
     */
    private fun qr(text: String, size: Int): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)

    /**
     * Paints a 300 by 300 RGB image, black where the matrix is set and white elsewhere, writes it
     * as a PNG in the cache directory and returns its file Uri as the picked image data. A null
     * matrix gives an all-white image with no code in it.
     */
    private fun png(name: String, matrix: BitMatrix?): Uri {
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // With a null matrix the safe call yields null, and "== true" turns that into white, so
        // the blank image needs no separate branch.
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xffffff)
        val file = File(app.cacheDir, name)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file)
    }

    @Test
    fun pickedQrImageImportsTheNode() {
        // With CAMERA already granted, setting up the shortcut ends with the scanner started for a
        // result, which the next line reads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val shortcut = Robolectric.buildActivity(ScScannerActivity::class.java).setup().get()
        val scan = shadowOf(shortcut).nextStartedActivityForResult.intent
        // The scanner is built from the very intent the shortcut sent, so it runs with whatever
        // that intent carries.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, scan).setup().get()

        // An image without a code keeps the scanner open.
        shadowOf(scanner).clickMenuItem(R.id.select_photo)
        // The select_photo item starts an image picker for a result; its intent is kept because
        // receiveResult matches the answer to that request.
        val pick = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        // The blank PNG decodes to nothing, so a failure toast shows and the scanner stays open
        // for another pick.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, Intent().setData(png("blank.png", null)))
        assertEquals(app.getString(R.string.toast_failure), ShadowToast.getTextOfLatestToast())
        assertFalse(scanner.isFinishing)

        shadowOf(scanner).clickMenuItem(R.id.select_photo)
        val pickAgain = shadowOf(scanner).nextStartedActivityForResult.intent
        // The second pick carries a 300-pixel QR of link; decoding it finishes the scanner with
        // the text in its result.
        shadowOf(scanner).receiveResult(pickAgain, Activity.RESULT_OK, Intent().setData(png("qr.png", qr(link, 300))))
        assertTrue(scanner.isFinishing)

        // Hands the scanner's result code and intent back to the shortcut as the answer to its
        // scan request; the import runs off the main thread, so the loop idles until the shortcut
        // finishes.
        shadowOf(shortcut).receiveResult(scan, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idleMainUntil { shortcut.isFinishing }
        // single() also asserts that exactly one server was imported.
        val node = AngConfigManager.configs.servers.single()
        assertEquals("scanned", node.remarks)
        assertEquals(EConfigType.TROJAN, AngConfigManager.typeOf(node))
        // After importing, the shortcut starts HomeActivity.
        assertEquals(HomeActivity::class.java.name, shadowOf(shortcut).nextStartedActivity.component!!.className)
    }

    @Test
    fun cameraFrameWithQrCodeEndsTheScan() {
        // Registers a back-facing camera at id 0 with orientation 90 in Robolectric's camera list,
        // so the scanner view has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val controller = Robolectric.buildActivity(ScannerActivity::class.java).setup()
        val scanner = controller.get()
        // The scanner's content view has the BarcodeScannerView as its first child.
        val view = scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as BarcodeScannerView
        // The camera opens on the view's own thread; its surface then becomes ready.
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        // The private mCameraWrapper field is read by reflection; it turning non-null is the sign
        // that the view's thread has opened the camera.
        idleMainUntil { wrapper.get(view) != null }
        // The wrapped Camera is shadowed, so the test can check its preview state and feed it
        // frames.
        val camera = (wrapper.get(view) as CameraWrapper).mCamera
        (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<CameraPreview>().single().showCameraPreview()
        assertTrue(shadowOf(camera).isPreviewing)

        // A grey-scale (NV21) preview frame with the code in its middle.
        val size = camera.parameters.previewSize
        // The frame is sized to the camera's preview size so the scanner reads it with the
        // dimensions it expects.
        val (w, h) = size.width to size.height
        // The code is h / 2 pixels square so it fits inside the frame with a margin; with a 640 by
        // 480 preview it would be 240 pixels.
        val code = qr(link, h / 2)
        // NV21 is a w*h luminance plane followed by w*h/2 bytes of interleaved chroma, hence
        // w*h*3/2 bytes; 128 everywhere is neutral chroma.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            // cx and cy move frame pixels into code coordinates with the code centred; with w =
            // 640 and a 240-pixel code, x = 200 gives cx = 0.
            val cx = x - (w - code.width) / 2
            val cy = y - (h - code.height) / 2
            // Outside the code cx or cy falls out of range and the pixel stays white, giving the
            // quiet zone around the symbol.
            val dark = cx in 0 until code.width && cy in 0 until code.height && code[cx, cy]
            // Only the luminance plane is written: 0 for dark modules and 255, stored as the
            // signed byte -1, for light.
            frame[y * w + x] = if (dark) 0 else 255.toByte()
        }
        // Delivers the frame to the preview callback; idleMain then runs any main-thread work the
        // decode leaves before the checks.
        shadowOf(camera).invokePreviewCallback(frame)
        idleMain()
        assertTrue(scanner.isFinishing)
        // The raw link text comes back under EXTRA_SCAN_RESULT.
        assertEquals(link, shadowOf(scanner).resultIntent.getStringExtra(ScannerActivity.EXTRA_SCAN_RESULT))
        // Pausing the activity has to release the camera, which the shadow reports.
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
    }
}
