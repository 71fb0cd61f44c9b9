/*
 * Each test opens WebviewActivity on a fixed page and then plays the browser's part by calling,
 * from outside, the WebViewClient and WebChromeClient that JSBridgeWebView installed. navigate()
 * hands a link to shouldOverrideUrlLoading, and answer reads the script the bridge last ran in the
 * page in reply. The network tests swap the active network on the shadow ConnectivityManager and
 * then call the receiver instance the app registered. The file chooser tests go in a fixed order:
 * onShowFileChooser starts FileChooserProxyActivity, the camera permission is answered, and the
 * picker's result is delivered, while a ValueCallback records what the page got.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // the app's connectivity receiver

/*
 * The web page screen as Android runs it: WebviewActivity opens on a page, and each test plays the
 * WebView's part through the clients JSBridgeWebView installed (Robolectric renders no page).
 */
package earth.oneclick.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.NetChangeReceiver
import earth.oneclick.util.Utils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {

    private val page = "https://page.example/offer"
    private lateinit var activity: WebviewActivity
    private lateinit var webview: JSBridgeWebView

    /**
     * setup() takes the activity through create, start and resume. The idle that follows runs the
     * work those steps posted, such as the first page load, before any test looks at the activity.
     */
    private fun open(url: String): WebviewActivity = Robolectric.buildActivity(
        WebviewActivity::class.java, WebviewActivity.buildIntent(AngApplication.CONTEXT, url, "Offer")
    ).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Before
    fun openPage() {
        // As on a device: the camera's photo goes to the app's external files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        activity = open(page)
        webview = activity.findViewById(R.id.webview)
        // Every test starts from this state, with the WebView holding the page passed to
        // buildIntent.
        assertEquals(page, shadowOf(webview).lastLoadedUrl)
    }

    /** What the WebView asks its client before it leaves for [url]; true when the app took it. */
    private fun navigate(url: String): Boolean =
        shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, object : WebResourceRequest {
            // A main-frame GET with a user gesture and no redirect looks like a plain link click,
            // so only the URL decides what the client does.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * Each bridge reply overwrites this value, so a check on it has to follow the navigate it
     * belongs to.
     */
    private val answer get() = shadowOf(webview).lastEvaluatedJavascript

    @Test
    fun bridgeNavigationsReachTheAdaptersAndAnswerThePage() {
        // An ordinary link stays in the WebView.
        assertFalse(navigate("https://page.example/next"))

        // The callback page.done is split on the dot into window["page"]["done"], and code 0 means
        // the link was accepted. The next line reads the subscription without idling, so it is
        // stored before shouldOverrideUrlLoading returns.
        assertTrue(navigate("oneclick://importViaSub?name=Offer%20sub&url=https%3A%2F%2Fsub.example%2Fs&callback=page.done"))
        val sub = AngConfigManager.configs.subItem.single { it.remarks == "Offer sub" }
        assertEquals("https://sub.example/s", sub.url)
        assertEquals("""window["page"]["done"]({"code":0})""", answer)

        assertTrue(navigate("oneclick://openInBrowser?url=https%3A%2F%2Fshop.example%2F"))
        // nextStartedActivity removes the intent it returns from the queue, so the next call sees
        // the intent that the webview link starts.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://shop.example/", browser.dataString)

        assertTrue(navigate("oneclick://webview?url=https%3A%2F%2Fhelp.example%2F"))
        val inner = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, inner.component?.className)
        assertEquals("https://help.example/", inner.getStringExtra("url"))

        // A callback with no dot becomes a single lookup, window["copied"].
        assertTrue(navigate("oneclick://copy?string=code-42&callback=copied"))
        assertEquals("code-42", Utils.getClipboard(activity))
        assertEquals("""window["copied"]({"code":0})""", answer)

        assertTrue(navigate("oneclick://close"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesThroughThePageHistoryBeforeClosing() {
        // The user followed a link inside the page.
        shadowOf(webview).pushEntryToHistory(page)
        shadowOf(webview).pushEntryToHistory("https://page.example/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webview).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one goBack the shadow's history is at its first entry, so there is nothing left to
        // go back to and the press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** The device's network going down or up, as the receiver the app registered hears of it. */
    private fun network(up: Boolean) {
        // A null active NetworkInfo is what the app reads as offline, and a connected Wi-Fi
        // NetworkInfo stands for the network being back.
        shadowOf(AngApplication.CONTEXT.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (up) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        // Calling onReceive directly replaces the system broadcast. The !! makes the test fail if
        // the app registered no receiver.
        NetChangeReceiver.MyNetChangeReceiver.instance!!.onReceive(AngApplication.CONTEXT, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun offlinePageRetriesAndLoadsOnceTheNetworkIsBack() {
        // The network goes down before the page opens, so the new activity meets it offline from
        // the start.
        network(up = false)
        try {
            val offline = open("https://page.example/b")
            val retry = offline.findViewById<View>(R.id.network_error_retry)
            assertEquals(View.VISIBLE, retry.visibility)
            // Two clicks while offline leave the error showing. The later check on lastLoadedUrl
            // shows that the load happens only once the network returns.
            repeat(2) { retry.performClick() }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, retry.visibility)

            network(up = true)
            assertEquals("https://page.example/b", shadowOf(offline.findViewById<JSBridgeWebView>(R.id.webview)).lastLoadedUrl)
            assertEquals(View.GONE, retry.visibility)
            // Loaded once: no retry is still waiting, so a later drop leaves the page as it is.
            network(up = false)
            assertEquals(View.GONE, retry.visibility)
        } finally {
            // Puts the network back up even when an assertion above fails, so the receiver is not
            // left believing the device is offline.
            network(up = true)
        }
    }

    @Test
    fun subscriptionWithoutUrlIsRefusedToThePage() {
        // Comparing counts shows that nothing was added, whatever subscriptions already exist.
        val before = AngConfigManager.configs.subItem.size
        assertTrue(navigate("oneclick://importViaSub?name=Half&callback=page.done"))
        assertEquals(before, AngConfigManager.configs.subItem.size)
        // Code -2 is the refusal the bridge sends back for a subscription link that has no url.
        assertEquals("""window["page"]["done"]({"code":-2})""", answer)
    }

    @Test
    fun pageThatDoesNotFinishInTimeShowsTheNetworkError() {
        val client = shadowOf(webview).webViewClient
        val error = activity.findViewById<View>(R.id.network_error_retry)
        // Started and then finished: finishing must cancel the load timeout, so a full
        // LOAD_TIMEOUT_MS later the error is still hidden.
        client.onPageStarted(webview, page, null)
        client.onPageFinished(webview, page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JSBridgeWebView.LOAD_TIMEOUT_MS))
        assertEquals(View.GONE, error.visibility)

        client.onPageStarted(webview, page, null)
        // Only the looper's clock moves, by exactly LOAD_TIMEOUT_MS, so the timeout has to fire no
        // later than that delay after onPageStarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JSBridgeWebView.LOAD_TIMEOUT_MS))
        assertEquals(View.VISIBLE, error.visibility)
    }

    /**
     * A minimal file input request. Only the accepted types vary between tests, and capture stays
     * off.
     */
    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The page's file input: returns the chooser screen it opened and what the page received. */
    private fun chooseFile(results: MutableList<Array<Uri>?>, type: String = "image/*"): FileChooserProxyActivity {
        // Each delivery is appended, nulls included, so the size of the list shows how many
        // answers the page got.
        val callback = ValueCallback<Array<Uri>> { results += it }
        // True means the chrome client took the request. The activity it started is then run as
        // the chooser.
        assertTrue(shadowOf(webview).webChromeClient.onShowFileChooser(webview, callback, Params(arrayOf(type))))
        val started = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(FileChooserProxyActivity::class.java, started).setup().get()
    }

    /** Answers the permission request the chooser made, as the user would. */
    private fun answerPermissions(chooser: Activity, grant: Boolean) {
        // Returns the chooser's latest permission request, along with the request code that must
        // be echoed back to it.
        val asked = shadowOf(chooser).lastRequestedPermission
        // The storage permission ends at API 28 in the manifest, so only the camera is asked for.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Granting on the shadow application lets the chooser's later permission checks pass, both
        // in this test and on the second pick.
        if (grant) shadowOf(AngApplication.CONTEXT).grantPermissions(Manifest.permission.CAMERA)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer goes to the chooser with the request code it used, as the system would send
        // it.
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    /** The file picker the chooser opened, past the permission dialog; null when none was opened. */
    private fun pickerRequest(chooser: Activity): ShadowActivity.IntentForResult? =
        generateSequence { shadowOf(chooser).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Intent.ACTION_CHOOSER }

    @Test
    fun fileChooserReturnsThePickedFileOrNoneOnCancel() {
        val results = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://docs.example/document/7")

        // On the first pick the camera is not yet held, so the chooser has to ask before it opens
        // the picker.
        var chooser = chooseFile(results)
        answerPermissions(chooser, grant = true)
        var request = pickerRequest(chooser)!!
        shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // single() fails if the page was answered more than once for one pick.
        assertEquals(listOf(picked), results.single()!!.toList())
        assertTrue(chooser.isFinishing)

        // The camera is held now: the chooser opens at once, and a cancel gives the page nothing.
        chooser = chooseFile(results)
        // No answerPermissions here: the permission is already granted, so that helper's
        // permission-request assertions would fail.
        request = pickerRequest(chooser)!!
        shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Exactly one more delivery, and it is null, not an empty array.
        assertEquals(2, results.size)
        assertNull(results[1])
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun recordingThatReturnsNoDataGivesThePageNoFile() {
        val results = mutableListOf<Array<Uri>?>()
        val chooser = chooseFile(results, "video/*")
        answerPermissions(chooser, grant = true)
        shadowOf(chooser).receiveResult(pickerRequest(chooser)!!.intent, Activity.RESULT_OK, null)
        assertNull(results.single())
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun refusedPermissionGivesThePageNoFile() {
        val results = mutableListOf<Array<Uri>?>()
        val chooser = chooseFile(results)
        answerPermissions(chooser, grant = false)
        // Once permission is refused the chooser opens no picker, yet it still answers the page
        // exactly once, with null, and then finishes.
        assertNull(pickerRequest(chooser))
        assertEquals(1, results.size)
        assertNull(results[0])
        assertTrue(chooser.isFinishing)
    }
}
