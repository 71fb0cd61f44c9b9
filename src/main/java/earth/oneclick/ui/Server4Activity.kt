/*
 * Shows a form for one SOCKS server entry, then checks the entry and stores it. When the screen
 * opens, an existing entry in editing is turned into an outbound by CoreJson, and ShareLinks maps
 * that outbound onto the fields. Otherwise the form starts blank. saveServer reads the fields back
 * into a SocksForm and checks them in order. It then passes a share link built from the form to
 * saveLink.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.text.TextUtils
import earth.oneclick.R
import earth.oneclick.core.CoreJson
import earth.oneclick.core.ShareLinks
import earth.oneclick.core.SocksForm
import earth.oneclick.databinding.ActivityServer4Binding
import earth.oneclick.extension.toast
import earth.oneclick.util.Utils

class Server4Activity : BaseServerActivity() {
    private lateinit var binding: ActivityServer4Binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServer4Binding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.socks)

        // The form is cleared both when nothing is being edited and when the node gives no
        // outbound.
        editing?.let {
            val outbound = CoreJson.nodeOutbound(it.node)
            if (outbound != null) {
                bindingServer(ShareLinks.socksForm(it.remarks, outbound))
            } else {
                clearServer()
            }
        } ?: clearServer()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun bindingServer(server: SocksForm) {
        binding.etRemarks.text = Utils.getEditable(server.remarks)
        binding.etAddress.text = Utils.getEditable(server.address)
        binding.etPort.text = Utils.getEditable(server.port.toString())
    }

    private fun clearServer() {
        binding.etRemarks.text = null
        binding.etAddress.text = null
        binding.etPort.text = null
    }

    override fun saveServer(): Boolean {
        val server = SocksForm(
            binding.etRemarks.text.toString().trim(),
            binding.etAddress.text.toString().trim(),
            Utils.parseInt(binding.etPort.text.toString()),
        )
        // Checks stop at the first failure, show a toast and return false.
        if (TextUtils.isEmpty(server.remarks)) {
            toast(R.string.server_lab_remarks)
            return false
        }
        if (TextUtils.isEmpty(server.address)) {
            toast(R.string.server_lab_address3)
            return false
        }
        // Any non-positive value from Utils.parseInt is rejected.
        if (server.port <= 0) {
            toast(R.string.server_lab_port3)
            return false
        }
        return saveLink(server.remarks, ShareLinks.socks(server))
    }
}
