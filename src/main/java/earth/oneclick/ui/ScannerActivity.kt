/*
 * Scans a QR code with the camera, or decodes one from a picked image, and returns its text to the
 * caller as a RESULT_OK intent extra under EXTRA_SCAN_RESULT. The scanner view is built once in
 * onCreate and limited to QR codes. Its camera starts in onResume and stops in onPause, so it runs
 * only while the screen is visible. Camera hits and image decodes both go through finished, which
 * closes the activity.
 */
package earth.oneclick.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import earth.oneclick.R
import earth.oneclick.extension.toast
import earth.oneclick.util.QRCodeDecoder
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler {

    private lateinit var mScannerView: ZXingScannerView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mScannerView = ZXingScannerView(this)
        title = getString(R.string.add_server_by_scan_qr_code)
        mScannerView.setAutoFocus(true)
        val formats = ArrayList<BarcodeFormat>()
        formats.add(BarcodeFormat.QR_CODE)
        mScannerView.setFormats(formats)
        setContentView(mScannerView)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    public override fun onResume() {
        super.onResume()
        // The handler is set again on every resume, before the camera starts, so scans made after
        // returning to the screen still reach handleResult.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    public override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        finished(rawResult.text)
    }

    private fun finished(text: String) {
        val ret = Intent()
        ret.putExtra(EXTRA_SCAN_RESULT, text)
        setResult(Activity.RESULT_OK, ret)
        finish()
    }

    // decodes a QR code from an image picked by the user
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) try {
            // Any exception from opening the stream, decoding the bitmap or parsing the QR code is
            // caught below and shown as a toast, and the activity stays open.
            val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            val text = QRCodeDecoder.syncDecodeQRCode(bitmap)
            // A null or empty decode result keeps the screen open with a failure toast.
            if (!text.isNullOrEmpty()) finished(text) else toast(R.string.toast_failure)
        } catch (e: Exception) {
            e.printStackTrace()
            toast(e.message.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_scanner, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == R.id.select_photo) {
        try {
            // If no installed app can handle GetContent for images, launch throws
            // ActivityNotFoundException, which is reported as a toast. The item counts as handled
            // either way.
            pickImage.launch("image/*")
        } catch (_: ActivityNotFoundException) {
            toast(R.string.toast_require_file_manager)
        }
        true
    } else super.onOptionsItemSelected(item)

    companion object {
        const val EXTRA_SCAN_RESULT = "SCAN_RESULT"
    }
}
