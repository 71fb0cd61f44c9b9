/*
 * Refreshes one subscription by downloading its text and comparing the text's MD5 hash with the
 * hash stored on subItem[k]. Only when the two differ does it record the new hash, call
 * storeConfigFile and batch-import the decoded text under id. The callback runs on the main
 * dispatcher and gets the import count, 0 for a failed or empty download, or -999 for unchanged
 * content.
 */
package earth.oneclick.util

import android.util.Log
import earth.oneclick.dto.AngConfig
import earth.oneclick.util.crypto.MD5Encrypter
import java.net.URL
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.importConfigViaSubExcludeOneClick(url: String, subItem: ArrayList<AngConfig.SubItemBean>, k: Int, id: String, callback: (Int) -> Unit) {

    Log.d("updateSub", "URL(url).readText() -- start")
    var configText = try {
        URL(url).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    // A failed or empty download reports that no config was imported.
    if (configText.isEmpty()) {
        launch(Dispatchers.Main) { callback.invoke(0) }
        return
    }
    Log.d("updateSub", "URL(url).readText() -- end")

    // An index k outside subItem throws here, after the download has finished.
    val subContentHash: String? = subItem[k].contentHash
    val configTextHash = MD5Encrypter.encrypt(configText)

    launch(Dispatchers.Main) {
        Log.d("updateSub", "subContentHash:" + subContentHash)
        Log.d("updateSub", "configTextHash:" + configTextHash)
        if (subContentHash != configTextHash) {
            val item = subItem[k]
            // The hash is set before the import, so a repeat call with the same text returns -999
            // even if this import counted zero.
            item.contentHash = configTextHash
            AngConfigManager.storeConfigFile()
            Log.d("updateSub", "storeConfigFile")

            val count = AngConfigManager.importBatchConfig(Utils.decode(configText), id)
            Log.d("updateSub", "callback.invoke(" + count + ")")
            callback.invoke(count)
        } else {
            // -999 tells the caller the subscription content has not changed
            Log.d("updateSub", "callback.invoke(-999)")
            callback.invoke(-999)
        }

    }
}
