/*
 * Shows a form for one Shadowsocks server entry, then checks the entry and stores it. When the
 * screen opens, an existing entry in editing is turned into an outbound by CoreJson, and
 * ShareLinks maps that outbound onto the fields and the cipher spinner. Otherwise the form starts
 * blank. saveServer reads the fields back into a ShadowsocksForm and checks them in order. It then
 * passes a share link built from the form to saveLink.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.text.TextUtils
import earth.oneclick.R
import earth.oneclick.core.CoreJson
import earth.oneclick.core.ShadowsocksForm
import earth.oneclick.core.ShareLinks
import earth.oneclick.databinding.ActivityServer3Binding
import earth.oneclick.extension.toast
import earth.oneclick.util.Utils

class Server3Activity : BaseServerActivity() {
    private lateinit var binding: ActivityServer3Binding

    private val methods: Array<out String> by lazy { resources.getStringArray(R.array.ss_securitys) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServer3Binding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.shadowsocks)

        // The form is cleared both when nothing is being edited and when the node gives no
        // outbound.
        editing?.let {
            val outbound = CoreJson.nodeOutbound(it.node)
            if (outbound != null) {
                bindingServer(ShareLinks.shadowsocksForm(it.remarks, outbound))
            } else {
                clearServer()
            }
        } ?: clearServer()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun bindingServer(server: ShadowsocksForm) {
        binding.etRemarks.text = Utils.getEditable(server.remarks)
        binding.etAddress.text = Utils.getEditable(server.address)
        binding.etPort.text = Utils.getEditable(server.port.toString())
        // The password goes in etId; a cipher the array does not hold leaves the first entry.
        binding.etId.text = Utils.getEditable(server.password)
        binding.spSecurity.setSelection(methods.indexOf(server.method).coerceAtLeast(0))
    }

    private fun clearServer() {
        binding.etRemarks.text = null
        binding.etAddress.text = null
        binding.etPort.text = null
        binding.etId.text = null
        binding.spSecurity.setSelection(0)
    }

    override fun saveServer(): Boolean {
        val server = ShadowsocksForm(
            binding.etRemarks.text.toString().trim(),
            binding.etAddress.text.toString().trim(),
            Utils.parseInt(binding.etPort.text.toString()),
            binding.etId.text.toString(),
            methods[binding.spSecurity.selectedItemPosition],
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
        if (TextUtils.isEmpty(server.password)) {
            toast(R.string.server_lab_id3)
            return false
        }
        return saveLink(server.remarks, ShareLinks.shadowsocks(server))
    }
}
