/*
 * Shows a form for one VMess server entry, then checks the entry and stores it. When the screen
 * opens, an existing entry in editing is turned into an outbound by CoreJson, and ShareLinks maps
 * that outbound onto the fields and spinners. Otherwise the form starts blank. saveServer reads
 * the fields back into a VmessForm and checks them in order. It then passes a share link built
 * from the form to saveLink.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.text.TextUtils
import android.widget.Spinner
import earth.oneclick.R
import earth.oneclick.core.CoreJson
import earth.oneclick.core.ShareLinks
import earth.oneclick.core.VmessForm
import earth.oneclick.databinding.ActivityServerBinding
import earth.oneclick.extension.toast
import earth.oneclick.util.Utils

class ServerActivity : BaseServerActivity() {
    private lateinit var binding: ActivityServerBinding

    private val securitys: Array<out String> by lazy { resources.getStringArray(R.array.securitys) }
    private val networks: Array<out String> by lazy { resources.getStringArray(R.array.networks) }
    private val headerTypes: Array<out String> by lazy { resources.getStringArray(R.array.headertypes) }
    private val streamSecuritys: Array<out String> by lazy { resources.getStringArray(R.array.streamsecuritys) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.vmess)

        // The form is cleared both when nothing is being edited and when the node gives no
        // outbound.
        editing?.let {
            val outbound = CoreJson.nodeOutbound(it.node)
            if (outbound != null) {
                bindingServer(ShareLinks.vmessForm(it.remarks, outbound))
            } else {
                clearServer()
            }
        } ?: clearServer()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun bindingServer(server: VmessForm) {
        binding.etRemarks.text = Utils.getEditable(server.remarks)
        binding.etAddress.text = Utils.getEditable(server.address)
        binding.etPort.text = Utils.getEditable(server.port.toString())
        binding.etId.text = Utils.getEditable(server.id)
        binding.etAlterId.text = Utils.getEditable(server.alterId.toString())
        binding.etRequestHost.text = Utils.getEditable(server.requestHost)
        binding.etPath.text = Utils.getEditable(server.path)
        // A value the array does not hold leaves the spinner on its first entry.
        select(binding.spSecurity, securitys, server.security)
        select(binding.spNetwork, networks, server.network)
        select(binding.spHeaderType, headerTypes, server.headerType)
        select(binding.spStreamSecurity, streamSecuritys, server.streamSecurity)
    }

    private fun clearServer() {
        binding.etRemarks.text = null
        binding.etAddress.text = null
        binding.etPort.text = null
        binding.etId.text = null
        binding.etAlterId.text = Utils.getEditable("0")
        binding.etRequestHost.text = null
        binding.etPath.text = null
        binding.spSecurity.setSelection(0)
        binding.spNetwork.setSelection(0)
        binding.spHeaderType.setSelection(0)
        binding.spStreamSecurity.setSelection(0)
    }

    private fun select(spinner: Spinner, values: Array<out String>, value: String) {
        spinner.setSelection(values.indexOf(value).coerceAtLeast(0))
    }

    override fun saveServer(): Boolean {
        val server = VmessForm(
            binding.etRemarks.text.toString().trim(),
            binding.etAddress.text.toString().trim(),
            Utils.parseInt(binding.etPort.text.toString()),
            binding.etId.text.toString().trim(),
            Utils.parseInt(binding.etAlterId.text.toString()),
            securitys[binding.spSecurity.selectedItemPosition],
            networks[binding.spNetwork.selectedItemPosition],
            headerTypes[binding.spHeaderType.selectedItemPosition],
            binding.etRequestHost.text.toString().trim(),
            binding.etPath.text.toString().trim(),
            streamSecuritys[binding.spStreamSecurity.selectedItemPosition],
        )
        // Checks stop at the first failure, show a toast and return false.
        if (TextUtils.isEmpty(server.remarks)) {
            toast(R.string.server_lab_remarks)
            return false
        }
        if (TextUtils.isEmpty(server.address)) {
            toast(R.string.server_lab_address)
            return false
        }
        // Any non-positive value from Utils.parseInt is rejected.
        if (server.port <= 0) {
            toast(R.string.server_lab_port)
            return false
        }
        if (TextUtils.isEmpty(server.id)) {
            toast(R.string.server_lab_id)
            return false
        }
        return saveLink(server.remarks, ShareLinks.vmess(server))
    }
}
