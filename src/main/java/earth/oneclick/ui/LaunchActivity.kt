/*
 * Splash screen that sets the UI language when its context is attached. Each resume schedules the
 * move to HomeActivity, and each pause cancels it.
 */
package earth.oneclick.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import earth.oneclick.databinding.ActivityLaunchBinding
import earth.oneclick.util.LanguageUtil

/**
 * Splash screen that shows the version and hands off to [HomeActivity]
 * after a short delay.
 */
class LaunchActivity : BaseActivity() {
    /**
     * This is the main-thread handler, so openHome runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val openHome = Runnable {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // This runs before onCreate, so the language is set up before the layout is inflated.
        LanguageUtil.initLanguage(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLaunchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.version.text = "3.0.0"
    }

    override fun onResume() {
        super.onResume()
        // Open the home screen after a short delay.
        handler.postDelayed(openHome, 500L)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops HomeActivity from opening once the splash is left before the delay
        // ends. The next onResume schedules it again.
        handler.removeCallbacks(openHome)
    }
}
