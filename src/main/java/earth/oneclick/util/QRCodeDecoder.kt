/*
 * Decodes the QR code in a bitmap on the calling thread. The pixels become a luminance source
 * that is read with the hybrid binarizer first and the global histogram binarizer second, each
 * with TRY_HARDER. A null bitmap, or one where neither finds a code, gives null.
 */
package earth.oneclick.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

object QRCodeDecoder {
    private val HINTS = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /** The text of the QR code in [bitmap], or null when none is found. */
    fun syncDecodeQRCode(bitmap: Bitmap?): String? {
        if (bitmap == null) return null
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val reader = MultiFormatReader()
        for (binarizer in listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))) {
            try {
                return reader.decode(BinaryBitmap(binarizer), HINTS).text
            } catch (_: Exception) {
                // Not found with this binarizer: try the next one.
            } finally {
                reader.reset()
            }
        }
        return null
    }
}
