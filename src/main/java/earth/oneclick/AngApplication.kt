/*
 * Sets up the process-wide application object. On creation it stores itself and the startup locale
 * in companion fields, then initialises the native core and its rule sets, injects the config
 * manager and loads a '|'-separated asset. Core setup failures are logged rather than thrown, so
 * startup still continues. The network observer starts only in the main process, which is judged
 * by the process name having no ':'.
 */
package earth.oneclick

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import earth.oneclick.core.Core
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.NetConnectivityObserver
import java.io.IOException
import java.util.Locale
import me.dozen.dpreference.DPreference

class AngApplication : Application() {

    companion object {
        private const val TAG = "AngApplication"
        lateinit var CONTEXT: AngApplication
        lateinit var CURRENT_LOCALE: Locale

        val GSON: Gson = Gson()

        private const val SOURCE_FILE_NAME = "source"

        private val sUiThreadHandler = Handler(Looper.getMainLooper())

        /**
         * 在主线程运行 Runnable.
         */
        fun runOnUIThread(work: Runnable) {
            // Off the main looper the work is posted, so it always runs on the UI thread; on the
            // main thread it runs synchronously, before this call returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                sUiThreadHandler.post(work)
            } else {
                work.run()
            }
        }
    }

    val defaultDPreference: DPreference by lazy {
        DPreference(this, "${packageName}_preferences")
    }

    val isBackgroundProcess by lazy {
        // 进程名带 ':' 即为非主进程
        getProcessName().contains(':')
    }

    /**
     * If reading fails, this stays a one-element array, so index 0 in rawSource is always in
     * range.
     */
    private var aSource = arrayOf("")

    /**
     * 获取存储的原始内容.
     *
     * @return raw content
     */
    val rawSource: String get() = aSource[0]

    /** The keyword after the source, or "" when the asset has none. */
    val rawKeyWord: String get() = aSource.getOrElse(1) { "" }

    override fun onCreate() {
        super.onCreate()
        CONTEXT = this
        CURRENT_LOCALE = Locale.getDefault()

        try {
            Core.setup(this, if (isBackgroundProcess) "service" else "ui")
            Core.installRuleSets(this)
        } catch (e: Exception) {
            Log.e(TAG, "初始化内核库失败", e)
        }
        AngConfigManager.inject(this)
        readSource()

        if (!isBackgroundProcess) {
            NetConnectivityObserver.init(this)
        }
    }

    private fun readSource() {
        try {
            val temp = assets.open(SOURCE_FILE_NAME).bufferedReader().use { it.readText() }
            aSource = temp.trim().split("|").toTypedArray()
        } catch (e: IOException) {
            Log.e(TAG, "读取渠道信息失败", e)
        }
    }

}
