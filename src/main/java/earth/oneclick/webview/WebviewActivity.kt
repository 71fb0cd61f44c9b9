/*
 * Shows a web page in a bridged webview and sends the page's oneclick URLs to native adapters.
 * onCreate runs a fixed order: it reads the URL and title, sets up adapters and listeners, then
 * waits for network connectivity before loading. Each bridge URL goes to the adapters in list
 * order until one claims it. Back presses and the home button step back through webview history
 * before closing, and each resume is forwarded to the registered WebAdapter. onDestroy detaches
 * and destroys the webview, closes the adapters and drops the network subscription.
 */
package earth.oneclick.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import earth.oneclick.databinding.ActivityWebviewBinding
import earth.oneclick.entry.BaseBridgeAdapter
import earth.oneclick.entry.NativeAdapter
import earth.oneclick.log.L
import earth.oneclick.ui.BaseActivity
import earth.oneclick.util.NetConnectivityObserver
import earth.oneclick.util.NetState
import earth.oneclick.util.isConnected
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

 class WebviewActivity : BaseActivity() {
    private var mUrl: String? = null
    private var mTitle: String? = null
    private lateinit var binding: ActivityWebviewBinding
    /**
     * Set by WebAdapter.start rather than here, and read in onResume.
     */
    var mWebBaseAdapter: WebAdapter? = null
    /**
     * Order matters because onHandleBridge stops at the first adapter that returns true.
     */
    private val mWebAdapterList = ArrayList<BaseBridgeAdapter>()
    /**
     * Connectivity subscription from startWebView. It is replaced on each retry and disposed once
     * a connected state loads the page.
     */
    private var disposable: Disposable? = null

    companion object {


        /**
         * The extras set here are the ones initParams reads back.
         */
        fun buildIntent(context: Context, url: String, title: String?): Intent {
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            return intent
        }
        private const val TAG = "webview"


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initParams()
        init()
        startWebView()

    }

    /**
     * Reads the URL and title from the intent, falling back to the query parameters of a oneclick URL.
     */
    private fun initParams() {
        val url = intent.getStringExtra("url")
        val uri = Uri.parse(url)

        try {
            mUrl = if (url?.startsWith("oneclick") == true) {
                uri.getQueryParameter("url")
            } else {
                url
            }

        } catch (t: Throwable) {
            L.error(t)
        }

        mTitle = intent.getStringExtra("title")
        // The title query parameter is used whenever the extra is null or empty, even for a
        // non-oneclick URL.
        if (mTitle.isNullOrEmpty()) {
            mTitle = uri.getQueryParameter("title")
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackDirectly()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun init() {

        // Finishes when mUrl is null (the elvis returns from init) or blank, so no adapters or
        // listeners are set up.
        if (mUrl?.isBlank()?:return finish()) return finish()

        title = mTitle
        // The home button navigates backwards through the webview history.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The callback is always enabled, so every system back press goes through onBackDirectly.
        onBackPressedDispatcher.addCallback(this, true) {
            onBackDirectly()
        }

        // 设置桥接适配(可添加多个,每个按需处理自己scheme的逻辑)
        mWebAdapterList.apply {
            addAll(
                arrayOf(
                    NativeAdapter(
                        this@WebviewActivity,
                        binding.webview
                    ),
                    WebAdapter(
                        this@WebviewActivity,
                        binding.webview
                    )
                )
            )
        }

        // WebAdapter's start is what fills mWebBaseAdapter.
        for (adapter in mWebAdapterList) {
            adapter.start()
        }

        binding.webview.saveActivity(this)





        binding.webview.setOnReceivedTitleListener(object : JSBridgeWebView.WebViewPageListener {
            override fun onTitleReceived(title: String) {
                this@WebviewActivity.title = title
            }

            override fun showShareButton(url: String) {

            }

            override fun hideShareButton() {

            }
        })

        binding.webview.setWebviewListener(object : JSBridgeWebView.WebViewListener {

            override fun onPageStart() {
                hideNetWorkError()

            }

            // Stops loading only while the activity is still alive, after the error views are
            // shown.
            override fun onTimeOut() {
                showNetWorkError()

                if (!(isDestroyed || isFinishing)) {
                    binding.webview.stopLoading()
                }

            }

            override fun onPageFinished() {

            }


            override fun onReceiveError(errorCode: Int, description: String, failingUrl: String) {

            }


            // For example, 40 shows the loading indicator and 100 hides it.
            override fun onProgressChanged(newProgress: Int) {
                if (newProgress < 100) {
                    binding.webviewLoading.visibility = View.VISIBLE
                } else {
                    binding.webviewLoading.visibility = View.GONE

                }
            }

            override fun onHandleBridge(url: String): Int {
                L.debug(TAG, "Request: url -> $url")
                // Non-oneclick URLs never reach the adapters. The result is 0 when an adapter
                // claims the URL, otherwise -999.
                if (url.startsWith("oneclick")) {
                    if (mWebAdapterList.any {
                            it.handle(url)
                        }) {
                        return 0
                    }
                }
                return -999
            }


        })
        // A retry hides the error views and starts a new wait for connectivity.
        binding.networkErrorRetry.setOnClickListener {
            hideNetWorkError()
            startWebView()
        }




    }

    /**
     * Also hides the loading indicator so it does not overlap the error views.
     */
    private fun showNetWorkError() {
        binding.webviewLoading.visibility = View.GONE
        binding.networkErrorImage.visibility = View.VISIBLE
        binding.networkErrorDesc.visibility = View.VISIBLE
        binding.networkErrorRetry.visibility = View.VISIBLE
    }

    private fun hideNetWorkError() {
        binding.networkErrorImage.visibility = View.GONE
        binding.networkErrorDesc.visibility = View.GONE
        binding.networkErrorRetry.visibility = View.GONE
    }

    private fun startWebView() {
        // A retry replaces the earlier wait for the network.
        disposable?.dispose()
        disposable = NetConnectivityObserver.listenNetwork()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<NetState> {
                override fun accept(state: NetState) {
                    if (state.isConnected()) {
                        // Disposes after the first connected state, so later connectivity changes
                        // do not reload the page.
                        disposable?.dispose()
                        hideNetWorkError()
                        binding.webview.loadUrl(mUrl?:"")
                    } else {
                        // The subscription stays active while disconnected, so the page loads on
                        // its own once connectivity returns.
                        showNetWorkError()
                    }
                }

            })



    }









    override fun onResume() {
        super.onResume()
        binding.webview.resume()
        // Runs after the webview is resumed, so the page can react to the resume.
        mWebBaseAdapter?.callResume()
    }

     /**
      * Shared by the home button, system back and the BACK bridge command.
      */
     fun onBackDirectly() {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        try {
            // The webview is removed from its parent before destroy. Failures here are logged so
            // the rest of the teardown still runs.
            val parent = binding.webview.parent as ViewGroup
            parent.removeView(binding.webview)
            binding.webview.destroy()
        } catch (t: Exception) {
            L.error(t)
        }
        super.onDestroy()
        // Adapters are closed, and the pending connectivity wait disposed, after the superclass
        // teardown.
        for (adapter in mWebAdapterList) {
            adapter.close()
        }
        disposable?.dispose()
    }
}
