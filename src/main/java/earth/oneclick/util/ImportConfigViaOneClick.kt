/*
 * Downloads config text from a URL, then on the main dispatcher decodes it and batch-imports it
 * under the given id, reporting success through the callback.
 */
package earth.oneclick.util

import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.importConfigViaOneClick(url: String, id: String, callback: (Boolean) -> Unit) {
    var configText = try {
        URL(url).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    // A failed or empty download reports false.
    if (configText.isEmpty()) {
        launch(Dispatchers.Main) { callback.invoke(false) }
        return
    }
    launch(Dispatchers.Main) {
        // True only when the import count is above zero; zero or negative counts report false.
        if (AngConfigManager.importBatchConfig(Utils.decode(configText), id) > 0) {
            callback.invoke(true)
        } else {
            callback.invoke(false)
        }
    }
}
