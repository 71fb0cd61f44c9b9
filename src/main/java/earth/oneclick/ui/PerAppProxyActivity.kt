/*
 * Per-app proxy screen: the installed apps with icon, name and package, a search over name and
 * package, the per-app switch (pref_per_app_proxy), the bypass switch (pref_bypass_apps) and the
 * chosen packages (pref_per_app_proxy_set). Every change is stored at once, so the next
 * PreferenceUtils.coreSettings sees it. The apps are read off the main thread while the spinner
 * shows.
 */
package earth.oneclick.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.databinding.ActivityBypassListBinding
import earth.oneclick.dto.AppInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PerAppProxyActivity : BaseActivity() {
    private lateinit var binding: ActivityBypassListBinding
    private val preference get() = (application as AngApplication).defaultDPreference
    private val adapter = PerAppProxyRecyclerAdapter { app -> select(listOf(app), app.isSelected == 0) }
    private var apps: List<AppInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBypassListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.title_pref_per_app_proxy)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.switchPerAppProxy.isChecked = preference.getPrefBoolean(PREF_PER_APP_PROXY, false)
        binding.switchPerAppProxy.setOnCheckedChangeListener { _, checked ->
            preference.setPrefBoolean(PREF_PER_APP_PROXY, checked)
        }
        binding.switchBypassApps.isChecked = preference.getPrefBoolean(PREF_BYPASS_APPS, false)
        binding.switchBypassApps.setOnCheckedChangeListener { _, checked ->
            preference.setPrefBoolean(PREF_BYPASS_APPS, checked)
        }
        binding.containerPerAppProxy.setOnClickListener { binding.switchPerAppProxy.toggle() }
        binding.containerBypassApps.setOnClickListener { binding.switchBypassApps.toggle() }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.etSearch.doAfterTextChanged { showApps() }

        binding.pbWaiting.visibility = View.VISIBLE
        lifecycleScope.launch {
            val chosen = preference.getPrefStringSet(PREF_PER_APP_PROXY_SET, null) ?: emptySet()
            apps = withContext(Dispatchers.IO) { loadApps(chosen) }
            binding.pbWaiting.visibility = View.GONE
            showApps()
        }
    }

    /** Every installed app but this one, the chosen ones first, then by name. */
    private fun loadApps(chosen: Set<String>): List<AppInfo> {
        val pm = packageManager
        return pm.getInstalledApplications(0)
            .filter { it.packageName != packageName }
            .map {
                AppInfo(
                    appName = it.loadLabel(pm).toString(),
                    packageName = it.packageName,
                    appIcon = it.loadIcon(pm),
                    isSystemApp = it.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                    isSelected = if (it.packageName in chosen) 1 else 0,
                )
            }
            .sortedWith(compareBy({ it.isSelected == 0 }, { it.appName.lowercase() }))
    }

    /** The apps whose name or package contains the search text, ignoring case. */
    private fun visibleApps(): List<AppInfo> {
        val key = binding.etSearch.text?.toString()?.trim().orEmpty()
        return apps.filter {
            it.appName.contains(key, ignoreCase = true) || it.packageName.contains(key, ignoreCase = true)
        }
    }

    private fun showApps() = adapter.setData(visibleApps())

    /** Marks the given apps chosen or not and stores the whole chosen set. */
    private fun select(changed: List<AppInfo>, selected: Boolean) {
        changed.forEach { it.isSelected = if (selected) 1 else 0 }
        store()
    }

    private fun store() {
        preference.setPrefStringSet(
            PREF_PER_APP_PROXY_SET,
            apps.filter { it.isSelected == 1 }.map { it.packageName }.toSet(),
        )
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bypass_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Selects every shown app, or clears them when all are already chosen.
            R.id.select_all -> {
                val shown = visibleApps()
                select(shown, shown.any { it.isSelected == 0 })
                return true
            }
            // Chooses the user-installed apps, leaving the system apps out.
            R.id.select_proxy_app -> {
                apps.forEach { it.isSelected = if (it.isSystemApp) 0 else 1 }
                store()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val PREF_PER_APP_PROXY = "pref_per_app_proxy"
        private const val PREF_BYPASS_APPS = "pref_bypass_apps"
        private const val PREF_PER_APP_PROXY_SET = "pref_per_app_proxy_set"
    }
}
