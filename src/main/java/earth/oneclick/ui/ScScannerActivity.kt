/*
 * Asks for camera permission, and if it is granted, starts the scanner for a result. The scanned
 * string goes to ImportHelper, and a successful import opens HomeActivity. A denied permission or
 * a cancelled scan closes this activity.
 */
package earth.oneclick.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import earth.oneclick.R
import earth.oneclick.extension.toast

class ScScannerActivity : BaseActivity() {
    /**
     * Result launchers are registered as fields because they must be registered before the
     * activity starts.
     */
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val result = it.data?.getStringExtra("SCAN_RESULT")
            ImportHelper.importText(this, result) {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        } else {
            finish()
        }
    }
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            scanner.launch(Intent(this, ScannerActivity::class.java))
        } else {
            toast(R.string.toast_permission_denied)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_none)
        // The permission is asked only on a fresh start, so a re-created activity does not ask
        // again.
        if (savedInstanceState == null) cameraPermission.launch(Manifest.permission.CAMERA)
    }
}
