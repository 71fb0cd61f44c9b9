/*
 * Shows the About screen with a fixed version label; a long press on that label adds a second line
 * formatted from a string resource.
 */
package earth.oneclick.ui

import android.os.Bundle

import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.databinding.ActivityAboutBinding

class AboutActivity : BaseActivity() {
    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTitle(getString(R.string.about))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.aboutVersion.text = "3.0.0"

        // Long press reveals the build number and core version
        binding.aboutVersion.setOnLongClickListener {
            // If Core.version() throws, the detail line is formatted with an empty string instead,
            // so the failure does not escape the listener.
            val full = runCatching { Core.version() }.getOrDefault("")
            binding.aboutVersion.text = buildString {
                append("3.0.0")
                append('\n')
                append(getString(R.string.about_version_detail, 31, full))
            }
            // Returning true consumes the long press.
            true
        }
    }
}
