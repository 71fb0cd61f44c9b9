/*
 * Edits a server whose configuration is raw outbound JSON. onCreate fills in the remarks and shows
 * the node's outbound pretty-printed. saveServer checks both fields and passes them to saveLink
 * from the base class.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.text.TextUtils
import com.google.gson.GsonBuilder
import earth.oneclick.R
import earth.oneclick.core.CoreJson
import earth.oneclick.databinding.ActivityServer2Binding
import earth.oneclick.extension.toast
import earth.oneclick.util.Utils

// editor of a server given as raw outbound JSON
class Server2Activity : BaseServerActivity() {
    private lateinit var binding: ActivityServer2Binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServer2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.custom)
        editing?.let {
            binding.etRemarks.text = Utils.getEditable(it.remarks)
            CoreJson.nodeOutbound(it.node)?.let { outbound ->
                binding.tvContent.text = Utils.getEditable(GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(outbound))
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun saveServer(): Boolean {
        val remarks = binding.etRemarks.text.toString().trim()
        val json = binding.tvContent.text.toString().trim()
        // Remarks that are blank after trimming are refused, and the remarks label string serves
        // as the toast.
        if (TextUtils.isEmpty(remarks)) {
            toast(R.string.server_lab_remarks)
            return false
        }
        // Only a leading brace is checked, so empty input or a top-level JSON array is rejected
        // with a toast.
        if (!json.startsWith("{")) {
            toast(R.string.toast_malformed_josn)
            return false
        }
        return saveLink(remarks, json, true)
    }
}
