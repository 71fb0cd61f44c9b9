/*
 * Toggles the core service, stopping it if it runs and starting it otherwise, then finishes at
 * once. moveTaskToBack keeps the app out of sight.
 */
package earth.oneclick.ui

import android.os.Bundle
import earth.oneclick.R
import earth.oneclick.service.CoreServiceManager
import earth.oneclick.util.Utils

class ScSwitchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moveTaskToBack(true)
        setContentView(R.layout.activity_none)
        if (CoreServiceManager.isRunning())
            Utils.stopVService(this)
        else Utils.startVServiceFromToggle(this)
        finish()
    }
}
