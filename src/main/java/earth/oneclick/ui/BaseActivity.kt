/*
 * Gives the app's screens a shared base: edge-to-edge drawing with padding from window insets, an
 * up button that acts as back, and a config reload on every resume. It also provides two overlays.
 * The loading dialog is reference counted: each show adds one, each hide subtracts one, and the
 * dialog is dismissed only at zero, so callers must pair their calls. The alert overlay is a toast
 * holding a Loading view, built lazily once and reused for success, failure and alert messages.
 */
package earth.oneclick.ui

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import earth.oneclick.R
import earth.oneclick.log.L
import earth.oneclick.util.AngConfigManager
import earth.oneclick.widget.dialog.LoadingDialog
import earth.oneclick.widget.loading.Loading
import earth.oneclick.widget.toast.ToastInterface
import earth.oneclick.widget.toast.makeToast

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Subclasses set this to true to keep content under the status and navigation bars and take
     * the top and bottom insets through onSystemBarInsets.
     */
    protected open val drawsBehindSystemBars: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        applySystemBarInsets()
    }

    protected open fun onSystemBarInsets(top: Int, bottom: Int) = Unit

    private fun applySystemBarInsets() {
        // Runs from onPostCreate, after subclasses have called setContentView; returns quietly if
        // there is no content view.
        val root = findViewById<View?>(android.R.id.content) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            if (drawsBehindSystemBars) {
                view.setPadding(bars.left, 0, bars.right, 0)
                onSystemBarInsets(bars.top, bars.bottom)
            } else {
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            }
            // Returning CONSUMED keeps child views from receiving these insets, so they do not add
            // the same padding again.
            WindowInsetsCompat.CONSUMED
        }
        // Requests a dispatch now, so the padding applies without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(root)
    }

    override fun onResume() {
        super.onResume()
        AngConfigManager.reloadIfChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun restartActivity() {
        finish()
        startActivity(intent)
    }


    private var mPrgDialog: LoadingDialog? = null
    /**
     * Counts unmatched showLoadingMask calls. For example, two shows and one hide leave 1, and the
     * dialog stays visible.
     */
    private var mPrgDialogShowTimes = 0

    fun showLoadingMask(message: String? = null, messageId: Int? =  null, isCancelable : Boolean = true) {
        if (isDestroyed) {
            return
        }
        runOnUiThread {
            ensureProgressDialog();
            // Priority is explicit text, then the resource id, then the default loading string.
            if (message == null && messageId == null) {
                mPrgDialog?.setMessage(getString(R.string.loading));
            } else if (message != null) {
                mPrgDialog?.setMessage(message);
            } else if (messageId != null) {
                mPrgDialog?.setMessage(getString(messageId));
            }
            mPrgDialog?.setCancelable(isCancelable);
            if (isCancelable) {
                // A user cancel resets the count, so the next show starts from one and a single
                // hide dismisses it.
                mPrgDialog?.setOnCancelListener { mPrgDialogShowTimes = 0; };
            }
            if(mPrgDialog!=null&&!mPrgDialog!!.isShowing){
                mPrgDialog?.show();
            }
            mPrgDialogShowTimes++;
        };
    }

    @Synchronized
    private fun ensureProgressDialog() {
        if (mPrgDialog == null) {
            mPrgDialog = LoadingDialog(this);
        }
    }

    /**
     * With isForce the count is zeroed first, so the following hide dismisses the dialog whatever
     * the count was.
     */
    open fun hideLoadingMask(isForce: Boolean) {
        if(isForce) { mPrgDialogShowTimes = 0
        }
        hideLoadingMask();
    }

    // On the UI thread, like showLoadingMask, so a hide never overtakes the show before it.
    fun hideLoadingMask() = runOnUiThread {
        mPrgDialogShowTimes--;
        if (mPrgDialogShowTimes <= 0) {
            // Clamped so that a surplus hide does not cancel out the next show.
            mPrgDialogShowTimes = 0;
            try {
                mPrgDialog?.dismiss();
            } catch (e: Exception) {
                L.error(e);
            }
        }
    }

    fun showSuccMask(messageId: Int) {
        showSuccMask(getString(messageId));
    }

    fun showSuccMask(message: String) {
        showAlertMask(R.drawable.ic_success_white_24, message);
    }

    fun showFailMask(messageId: Int) {
        showFailMask(getString(messageId));
    }

    fun showFailMask(message: String?) {
        showAlertMask(R.drawable.ic_fail_white_24, message);
    }

    fun showAlertMask(messageId: Int) {
        showAlertMask(getString(messageId));
    }

    fun showAlertMask(message: String) {
        showAlertMask(R.drawable.ic_alert_white_24, message);
    }

    /**
     * Every success, failure and alert variant ends here. The shared view and toast get the new
     * icon and text, so a new message replaces the one on screen.
     */
    fun showAlertMask(icon: Int, message: String?) {
        runOnUiThread {
            ensureAlert();
            mAlertView.setImage(icon);
            mAlertView.setMessage(message);
            mAlertToast.show();
        };
    }

    open fun hideAlertMask() {
        ensureAlert();
        mAlertToast.cancel();
    }

    /**
     * A later cancelable showLoadingMask installs its own cancel listener over this one.
     */
    fun setLoadingListener(l: DialogInterface.OnCancelListener) {
        ensureProgressDialog();
        mPrgDialog!!.setOnCancelListener(l);
    }

    private lateinit var mAlertView: Loading;
    private lateinit var mAlertToast: ToastInterface;

    @Synchronized
    private fun ensureAlert() {
        if (!this::mAlertView.isInitialized) {
            mAlertView = Loading(applicationContext);
            // Tapping the alert view cancels the toast before its short duration ends.
            mAlertView.setOnClickListener { hideAlertMask(); };
        }
        if (!this::mAlertToast.isInitialized) {
            mAlertToast = makeToast();
            mAlertToast.setView(mAlertView);
            mAlertToast.setGravity(Gravity.CENTER, 0, 0);
            mAlertToast.setDuration(Toast.LENGTH_SHORT);
        }
    }

    // ---- Runtime permissions ----------------------------------------------------------------

    private val permissionRequestCode = 0x5e1
    private var permissionCallBackParams: Any? = null

    /**
     * Calls requestPermissionSuccessBack(callBackParams) at once when every permission the app can
     * hold is held; otherwise asks for the missing ones and answers through
     * onRequestPermissionsResult. A permission the manifest does not request on this Android
     * version (WRITE_EXTERNAL_STORAGE is limited to API 28) can never be granted, so it is not asked
     * for.
     */
    fun requestPermissionIfNotExist(permissions: Array<String>, callBackParams: Any?) {
        val declared = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        val missing = permissions.filter {
            it in declared && ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            requestPermissionSuccessBack(callBackParams)
            return
        }
        permissionCallBackParams = callBackParams
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), permissionRequestCode)
    }

    /** Every permission asked for was granted (or was held already). */
    protected open fun requestPermissionSuccessBack(callBackParams: Any?) = Unit

    /** [refused] holds the permissions that were refused; empty when the request was interrupted. */
    protected open fun requestPermissionFailBack(refused: Array<String>) = Unit

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) return
        val refused = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        val params = permissionCallBackParams
        permissionCallBackParams = null
        // An interrupted request arrives with no permissions and counts as refused.
        if (permissions.isNotEmpty() && refused.isEmpty()) requestPermissionSuccessBack(params)
        else requestPermissionFailBack(refused.toTypedArray())
    }
}
