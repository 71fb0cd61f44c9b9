/*
 * The add sheet of the Home activity: a dialog at the bottom of the screen with the ways to add
 * nodes. Clipboard text and scanned QR codes go through ImportHelper; manual entry offers the five
 * forms, opened through HomeActivity.openManualForm; a subscription opens the subscription editor
 * through HomeActivity.editSubscription; more opens the help page. The scan launchers are
 * registered when the sheet is made, which has to happen before the activity starts (HomeActivity
 * makes it as a field).
 */
package earth.oneclick.ui.main

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import earth.oneclick.R
import earth.oneclick.databinding.LayoutAddSheetBinding
import earth.oneclick.dto.EConfigType
import earth.oneclick.extension.toast
import earth.oneclick.ui.HomeActivity
import earth.oneclick.ui.ImportHelper
import earth.oneclick.ui.ScannerActivity
import earth.oneclick.ui.Server2Activity
import earth.oneclick.ui.Server3Activity
import earth.oneclick.ui.Server4Activity
import earth.oneclick.ui.ServerActivity
import earth.oneclick.ui.ServerTrojanActivity
import earth.oneclick.util.Utils

class AddSheet(private val activity: HomeActivity) {

    private val scanner = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            importText(it.data?.getStringExtra(ScannerActivity.EXTRA_SCAN_RESULT))
        }
    }

    private val cameraPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scanner.launch(Intent(activity, ScannerActivity::class.java))
        else toast(R.string.toast_permission_denied)
    }

    /** The manual forms in the order the chooser lists them, with their labels. */
    private fun manualForms() = listOf(
        EConfigType.VMESS.desc to ServerActivity::class.java,
        EConfigType.SHADOWSOCKS.desc to Server3Activity::class.java,
        EConfigType.SOCKS.desc to Server4Activity::class.java,
        EConfigType.TROJAN.desc to ServerTrojanActivity::class.java,
        activity.getString(R.string.custom) to Server2Activity::class.java,
    )

    fun show() {
        val binding = LayoutAddSheetBinding.inflate(activity.layoutInflater)
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.ActionSheetAnimationStyle)
        }
        // Each row closes the sheet before going on.
        fun row(view: View, action: () -> Unit) = view.setOnClickListener {
            dialog.dismiss()
            action()
        }
        row(binding.addByClipboard) { importClipboard() }
        row(binding.addByQr) { scanQrCode() }
        row(binding.addManually) { chooseManualForm() }
        // A new subscription (no position) goes through Home's editor launcher, which fetches it on return.
        row(binding.addBySub) { activity.editSubscription(-1) }
        row(binding.addMore) { activity.openHelpPage() }
        row(binding.addCancel) { }
        dialog.show()
    }

    /** Asks for the camera, then opens the scanner; its text is imported on return. */
    fun scanQrCode() = cameraPermission.launch(Manifest.permission.CAMERA)

    fun importClipboard() = importText(Utils.getClipboard(activity))

    private fun importText(text: String?) {
        ImportHelper.importText(activity, text) { activity.refreshTabs() }
    }

    private fun chooseManualForm() {
        val forms = manualForms()
        AlertDialog.Builder(activity)
            .setTitle(R.string.add_manual)
            .setItems(forms.map { it.first }.toTypedArray()) { _, which ->
                activity.openManualForm(forms[which].second)
            }
            .show()
    }
}
