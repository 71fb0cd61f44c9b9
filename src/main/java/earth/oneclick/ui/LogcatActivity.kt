/*
 * Shows this app's filtered log by running the logcat command in a background coroutine and
 * putting its output into a scrolling text view. The menu can copy the shown text, reload it, or
 * clear the device log buffer and then reload. Each load shows the progress bar until the text is
 * set on the main thread.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import earth.oneclick.R
import earth.oneclick.databinding.ActivityLogcatBinding
import earth.oneclick.extension.toast
import earth.oneclick.util.Utils
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogcatActivity : BaseActivity() {
    lateinit var binding: ActivityLogcatBinding

    /**
     * The command runs inside the coroutine, out of the catch below: when it cannot run, the
     * reason takes the log's place and the wait ends.
     */
    private val logcatFailed = CoroutineExceptionHandler { _, e ->
        e.printStackTrace()
        runOnUiThread {
            binding.tvLogcat.text = e.toString()
            binding.pbWaiting.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogcatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.title_logcat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        logcat(false)
    }

    /**
     * When shouldFlushLog is true, the log buffer is cleared first, so the reload shows only
     * entries written after that.
     */
    private fun logcat(shouldFlushLog: Boolean) {
        try {
            binding.pbWaiting.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Default + logcatFailed) {
                if (shouldFlushLog) {
                    val clearLogCmd = listOf("logcat", "-c")
                    // waitFor blocks until the clear has finished, so the dump that follows cannot
                    // still contain the old entries.
                    Runtime.getRuntime().exec(clearLogCmd.toTypedArray()).waitFor()
                }

                // The -d flag dumps the current buffer and exits, so readText returns. The -s flag
                // silences all tags except the listed ones.
                val cmds = listOf("logcat", "-d", "-v", "time", "-s", "GoLog,CoreService,CoreVpnService,CoreClient,Core,AngConfigManager,HomeActivity,earth.oneclick")
                val process = Runtime.getRuntime().exec(cmds.toTypedArray())
                // Reads the whole output into one string before the UI is touched.
                val logcatContent = process.inputStream.bufferedReader().use { it.readText() }

                // Views may be changed only on the main thread, so the text and the progress bar
                // are updated there.
                launch(Dispatchers.Main) {
                    binding.tvLogcat.text = logcatContent
                    binding.pbWaiting.visibility = View.GONE
                    // The scroll is posted so it runs after the new text has been laid out, which
                    // puts the view at the newest lines.
                    Handler(Looper.getMainLooper()).post { binding.svLogcat.fullScroll(View.FOCUS_DOWN) }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_logcat, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.copy_all -> {
                Utils.setClipboard(this, binding.tvLogcat.text.toString())
                toast(R.string.toast_success)
                return true
            }
            R.id.refresh -> {
                logcat(false)
                return true
            }
            R.id.delete -> {
                logcat(true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
