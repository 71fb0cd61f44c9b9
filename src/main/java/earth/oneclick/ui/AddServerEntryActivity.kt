/*
 * Offers the ways to add a server: scanning a QR code, importing clipboard text, opening a
 * manual-entry screen per protocol, or going to subscription setup. Scanned and pasted text both
 * go through ImportHelper.importText. Its success callback, like an AddServerSuccessEvent received
 * over EventBus, opens the server list and finishes this screen. The QR path runs in order: camera
 * permission request, then ScannerActivity, then import of its "SCAN_RESULT" extra.
 */
package earth.oneclick.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible

import earth.oneclick.R
import earth.oneclick.databinding.ActivityAddServerEntryBinding
import earth.oneclick.event.AddServerSuccessEvent
import earth.oneclick.extension.startActivity
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils
import earth.oneclick.webview.WebviewActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddServerEntryActivity : BaseActivity() {
    private lateinit var binding: ActivityAddServerEntryBinding

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as registerForActivityResult requires. Non-OK results, such as a cancelled scan, import
     * nothing.
     */
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            importText(result.data?.getStringExtra("SCAN_RESULT"))
        }
    }

    /**
     * Only a granted CAMERA permission launches the scanner; a denial shows a toast and stops
     * there.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scanner.launch(Intent(this, ScannerActivity::class.java))
        } else {
            toast(R.string.toast_permission_denied)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddServerEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Paired with the unregister in onDestroy, so events are delivered only while this
        // activity exists.
        EventBus.getDefault().register(this)

        setTitle(getString(R.string.title_add_server_entry))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.chooseProvider.setOnClickListener {
            startActivity(WebviewActivity.buildIntent(this, "https://app.example/#/providers", null))
        }

        // Only the title is shown on this screen; the empty-state, provider and promote prompts
        // stay hidden.
        binding.noServerYet.isVisible = false
        binding.chooseProvider.isVisible = false
        binding.orScan.isVisible = false
        binding.addServerPromote.isVisible = false
        binding.title.isVisible = true

        binding.addServerByQrCode.setOnClickListener {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }

        // A fresh bottom-anchored action sheet is built on each click, full width with wrapped
        // height and a transparent background, so no dialog state carries between clicks.
        binding.addServerByConfig.setOnClickListener {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.layout_add_server_by_config)
            dialog.window?.apply {
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setBackgroundDrawableResource(R.color.transparent)
                setWindowAnimations(R.style.ActionSheetAnimationStyle)
            }
            // Clipboard text takes the same import path as scanned text. The sheet closes after
            // each choice, including the manual-entry screens below.
            dialog.findViewById<View>(R.id.import_clipboard).setOnClickListener {
                importText(Utils.getClipboard(this))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_vmess).setOnClickListener {
                startActivity(ServerActivity::class)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_ss).setOnClickListener {
                startActivity(Server3Activity::class)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_socks).setOnClickListener {
                startActivity(Server4Activity::class)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_trojan).setOnClickListener {
                startActivity(ServerTrojanActivity::class)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_cancel)
                .setOnClickListener { dialog.dismiss() }
            dialog.show()
        }
        // With no subscriptions yet, opens SubEditActivity with position -1 and from set to
        // "entry"; otherwise opens the subscription list. Either way this screen finishes.
        binding.addServerBySub.setOnClickListener {
            if (AngConfigManager.subCount <= 0) {
                startActivity(Intent(this, SubEditActivity::class.java)
                    .putExtra("position", -1)
                    .putExtra("from", "entry")
                )
            } else {
                startActivity(Intent(this, SubSettingActivity::class.java))
            }
            finish()
        }
        // OR-ing in the underline flag keeps the paint's existing flags.
        binding.addServerPromote.paint.flags =
            binding.addServerPromote.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        binding.addServerPromote.setOnClickListener {
            // The current time in milliseconds is appended as a query parameter, so each open
            // requests a distinct URL.
            Utils.openUri(
                this,
                "https://www.app.example/subscription_provider.html?t=${
                    System.currentTimeMillis()
                }"
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so starting the server list and finishing run on the UI thread
     * whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AddServerSuccessEvent) {
        jumpToServerList()
    }

    private fun importText(text: String?) {
        // jumpToServerList is passed as the success callback; ImportHelper decides whether and
        // when it runs.
        ImportHelper.importText(this, text, ::jumpToServerList)
    }

    /**
     * Finishing after starting the list removes this screen from the back stack, so going back
     * from the list does not return here.
     */
    private fun jumpToServerList() {
        startActivity(ServerListActivity::class)
        finish()
    }
}
