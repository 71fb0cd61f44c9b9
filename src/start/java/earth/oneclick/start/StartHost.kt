/*
 * The start: plays Android's part for the app under Robolectric (SDK 35). It boots the app from its
 * manifest, starts the launcher activity, then reads one command a line from standard input and
 * after each prints what is on screen. Activities and services the app starts are started as
 * Android would, results go back to their callers, and a finished activity shows the one below.
 * The device has a few other apps, an Android id, storage, a document picker and a home screen
 * for the widget; an intent that nothing on it takes throws ActivityNotFoundException, as on
 * Android. The app's log goes to $LOGCAT_FILE, which the logcat stand-in (stubs/bin/logcat) reads.
 * Commands: tap X, hold X, type X TEXT, back, menu X, wait MS, clip TEXT, open URI, start CLASS,
 * pick FILE, widget, shot FILE, quit.
 */
package earth.oneclick.start

import android.Manifest
import android.app.Activity
import android.app.ActivityThread
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import earth.oneclick.R
import earth.oneclick.receiver.WidgetProvider
import earth.oneclick.stub.ExitLocationServer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TunDevice::class, NumberedFd::class])
class StartHost {

    private class Started(val controller: ActivityController<out Activity>, val caller: Activity?,
                          val intent: Intent, val forResult: Boolean)

    private val stack = ArrayList<Started>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var toastsSeen = 0
    /** The file the device's picker answers with next (`pick`), and the widget on the home screen. */
    private var picked: File? = null
    private var widget: Int? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val top get() = stack.lastOrNull()?.controller?.get()

    @Test
    fun run() {
        // The user allows what the app asks for: notifications, the camera and the VPN.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        ShadowVpnService.setPrepareResult(null)
        device()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        launch(launcher, null, false)
        settle()
        print()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            try {
                command(line)
            } catch (e: Throwable) {
                println("! $line: $e")
            }
            settle()
            print()
        }
    }

    private fun command(line: String) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (verb) {
            "tap" -> click(find(arg), false)
            "hold" -> click(find(arg), true)
            "type" -> {
                val (name, text) = splitTarget(arg)
                (find(name) as EditText).setText(text)
            }
            "back" -> {
                val dialog = rootViews().lastOrNull { it != top?.window?.decorView && it != widgetView() }
                if (dialog != null) dialog.dispatchKeyEvent(android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK))
                    .also { dialog.dispatchKeyEvent(android.view.KeyEvent(1, android.view.KeyEvent.KEYCODE_BACK)) }
                else top?.onBackPressedDispatcherCompat()
            }
            "menu" -> menu(arg)
            "wait" -> {
                val end = System.currentTimeMillis() + arg.toLong()
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20)
                    // The looper's clock moves only when told, so delayed posts fall due as time passes.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                }
            }
            "clip" -> (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("text", arg))
            "open" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(arg)), null, false)
            "start" -> launch(Intent().setClassName(app.packageName,
                if (arg.startsWith(".")) app.packageName + arg else arg), null, false)
            "pick" -> picked = File(arg).takeIf { it.isFile } ?: throw IllegalArgumentException("no file $arg")
            // The launcher places the widget: its update runs and it shows with the screen.
            "widget" -> widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(WidgetProvider::class.java, R.layout.widget_switch)
            "shot" -> shot(arg)
            else -> println("! unknown command: $verb")
        }
    }

    private fun Activity.onBackPressedDispatcherCompat() {
        if (this is androidx.activity.ComponentActivity) onBackPressedDispatcher.onBackPressed() else onBackPressed()
    }

    /** "id rest of text" or "\"some text\" rest". */
    private fun splitTarget(arg: String): Pair<String, String> =
        if (arg.startsWith("\"")) arg.substring(1).substringBefore('"') to arg.substring(1).substringAfter('"').trim()
        else arg.substringBefore(' ') to arg.substringAfter(' ', "")

    // —— the device ——

    /** What a phone has beside the app: other apps, an Android id, storage, a document picker, a log. */
    private fun device() {
        val pm = shadowOf(app.packageManager)
        for ((pkg, label) in OTHER_APPS) pm.installPackage(PackageInfo().also {
            it.packageName = pkg
            it.applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                if (pkg == PICKER.packageName || pkg == CHOOSER.packageName) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5d1a3c9e7b2f4068")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        pm.addActivityIfNotPresent(PICKER)
        pm.addIntentFilterForActivity(PICKER, IntentFilter().apply {
            PICKER_ACTIONS.forEach(::addAction)
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_OPENABLE)
            addDataType("*/*")
        })
        pm.addActivityIfNotPresent(CHOOSER)
        pm.addIntentFilterForActivity(CHOOSER,
            IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // An intent that no app takes throws from startActivity.
        shadowOf(app).checkActivities(true)
        System.getenv("LOGCAT_FILE")?.let {
            ShadowLog.setTimeSupplier { SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
            ShadowLog.stream = PrintStream(FileOutputStream(it, true), true)
        }
    }

    /**
     * The picker, directly or through the chooser: answers with the file of the last `pick`, once,
     * as a content uri the app can open, or cancels.
     */
    private fun pickFor(intent: Intent, caller: Activity?) {
        @Suppress("DEPRECATION")
        val target = if (intent.action != Intent.ACTION_CHOOSER) intent
            else intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        val file = picked.takeIf { target?.action in PICKER_ACTIONS }?.also { picked = null }
        val uri = file?.let { Uri.parse("content://$DOCUMENTS/document/${Uri.encode(it.name)}") }
        uri?.let { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { FileInputStream(file) } }
        println("# picker: ${uri ?: "cancelled"}")
        val code = if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
        caller?.let { shadowOf(it).receiveResult(intent, code, uri?.let(Intent()::setData)) }
    }

    // —— activities and services, as Android starts them ——

    private fun launch(intent: Intent, caller: Activity?, forResult: Boolean) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null) {
            println("! no activity for $intent")
            return
        }
        if (info.packageName != app.packageName) return pickFor(intent, caller)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        // One that is finishing is not reused: Android creates a new instance.
        val existing = stack.indexOfLast { it.controller.get().let { a -> a.javaClass == cls && !a.isFinishing } }
        if (existing >= 0 && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            while (stack.size > existing + 1) finishTop()
            // As Android delivers it: paused, the new intent, resumed.
            stack[existing].controller.pause().newIntent(intent).resume()
            return
        }
        top?.let { stack.last().controller.pause().stop() }
        stack.add(Started(Robolectric.buildActivity(cls, intent).setup(), caller, intent, forResult))
    }

    private fun finishTop() = finish(stack.size - 1)

    private fun finish(index: Int) {
        val wasTop = index == stack.size - 1
        val done = stack.removeAt(index)
        val activity = done.controller.get()
        if (wasTop) done.controller.pause().stop()
        done.controller.destroy()
        if (done.forResult && done.caller != null && stack.any { it.controller.get() == done.caller }) {
            val s = shadowOf(activity)
            shadowOf(done.caller).receiveResult(done.intent, s.resultCode, s.resultIntent)
        }
        if (wasTop) stack.lastOrNull()?.controller?.restart()?.resume()
    }

    /** Runs the main looper, then starts what the app asked for, until nothing is left to do. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            // The user acts on the top screen, so it is the caller of what was asked for.
            val caller = top
            for (next in generateSequence { nextStart() }.toList().asReversed()) {
                launch(next.intent, caller, next.requestCode >= 0)
                changed = true
            }
            shadowOf(app).nextStartedService?.let { startService(it); changed = true }
            shadowOf(app).nextStoppedService?.let { stopService(it.component?.className); changed = true }
            services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }
                .forEach { stopService(it.key); changed = true }
            val finished = stack.indexOfLast { it.controller.get().isFinishing }
            if (finished >= 0) {
                finish(finished)
                changed = true
            }
            // One that finished below the top (the splash after starting Home) is already stopped.
            stack.dropLast(1).filter { it.controller.get().isFinishing }.forEach {
                stack.remove(it)
                it.controller.destroy()
                changed = true
            }
            if (!changed) return
        }
    }

    /**
     * The latest activity start the app asked for. Robolectric logs each start in two lists, one
     * with the request code, so both are taken together.
     */
    private fun nextStart(): ShadowActivity.IntentForResult? {
        val instrumentation = (RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation
        return ReflectionHelpers.callInstanceMethod<ShadowActivity.IntentForResult?>(
            Shadow.extract<Any>(instrumentation), "getNextStartedActivityForResult")
            ?.also { shadowOf(app).nextStartedActivity }
    }

    private fun startService(intent: Intent) {
        val name = app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: intent.component?.className ?: return
        val controller = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun stopService(name: String?) {
        services.remove(name ?: return)?.destroy()
    }

    // —— finding and touching views ——

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        val below = stack.dropLast(1).map { it.controller.get().window.decorView }
        return listOfNotNull(widgetView()) +
            (ReflectionHelpers.getField<List<View>>(global, "mViews")).filter { it.isShown && it !in below }
    }

    private fun widgetView(): View? = widget?.let { shadowOf(AppWidgetManager.getInstance(app)).getViewFor(it) }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id < 0x01000000) null
        else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun find(target: String): View {
        for (root in rootViews().reversed()) {
            val all = ArrayList<View>().also { collect(root, it) }
            all.firstOrNull { idName(it) == target }?.let { return it }
            all.firstOrNull { it is TextView && it.text.toString() == target }?.let { return it }
            all.firstOrNull { it is TextView && it.text.toString().contains(target) }?.let { return it }
        }
        throw IllegalArgumentException("no view \"$target\"")
    }

    /** The views shown under [v]; a toast's or the widget's view has no window, so its visible ones. */
    private fun collect(v: View, out: MutableList<View>, windowed: Boolean = v.rootView.parent != null) {
        if (if (windowed) !v.isShown else v.visibility != View.VISIBLE) return
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out, windowed)
    }

    private fun click(view: View, long: Boolean) {
        var v: View? = view
        while (v != null) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val pos = parent.getPositionForView(v)
                if (long) parent.onItemLongClickListener?.onItemLongClick(parent, v, pos, parent.getItemIdAtPosition(pos))
                else parent.performItemClick(v, pos, parent.getItemIdAtPosition(pos))
                return
            }
            if (if (long) v.isLongClickable else v.isClickable) {
                if (long) v.performLongClick() else v.performClick()
                return
            }
            v = parent as? View
        }
        throw IllegalArgumentException("nothing to ${if (long) "hold" else "tap"} there")
    }

    private fun menu(target: String) {
        val activity = top ?: return
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull {
            (it.itemId != 0 && runCatching { activity.resources.getResourceEntryName(it.itemId) }.getOrNull() == target) ||
                it.title?.toString() == target
        } ?: throw IllegalArgumentException("no menu item \"$target\"")
        activity.onOptionsItemSelected(item)
    }

    private fun shot(path: String) {
        val root = rootViews().lastOrNull() ?: return
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("# wrote $path")
    }

    // —— what is on screen ——

    private fun print() {
        val activity = top
        println("== ${activity?.javaClass?.name ?: "(no activity)"}${activity?.title?.let { " \"$it\"" } ?: ""}")
        val toasts = shadowOf(app).shownToasts
        for (toast in toasts.drop(toastsSeen)) {
            val texts = ArrayList<View>().also { v -> toast.view?.let { collect(it, v) } }
                .filterIsInstance<TextView>().joinToString(" ") { it.text }
            println("toast: ${texts.ifEmpty { ShadowToast.getTextOfLatestToast() ?: "" }}")
        }
        toastsSeen = toasts.size
        for (root in rootViews()) {
            // The widget shows its state by its background.
            if (root == widgetView()) println("-- widget, background " +
                app.resources.getResourceEntryName(shadowOf(root.background).createdFromResId))
            else if (root != activity?.window?.decorView) println("-- window ${root.javaClass.simpleName}")
            val views = ArrayList<View>().also { collect(root, it) }
            for (v in views) {
                val id = idName(v)
                val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
                    ?: (v as? TextView)?.hint?.let { "($it)" }
                if (id == null && text == null) continue
                val state = buildString {
                    if (v is Checkable) append(if (v.isChecked) " [on]" else " [off]")
                    if (!v.isEnabled) append(" [disabled]")
                }
                println("  ${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"${it.replace("\n", "\\n")}\"" } ?: ""}$state")
            }
        }
        System.out.flush()
    }

    companion object {
        private val OTHER_APPS = listOf("android" to "Android System", "com.android.documentsui" to "Files",
            "com.whatsapp" to "WhatsApp", "org.telegram.messenger" to "Telegram",
            "com.google.android.youtube" to "YouTube", "com.spotify.music" to "Spotify")
        private val PICKER = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        private const val DOCUMENTS = "com.android.providers.downloads.documents"
        private val CHOOSER = ComponentName("android", "com.android.internal.app.ChooserActivity")
        private val PICKER_ACTIONS = listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT)

        @JvmStatic
        fun main(args: Array<String>) {
            // The exit-location lookups go to the local stand-in, never out of this machine.
            System.setProperty("oneclick.location.url", ExitLocationServer.start().url())
            val result = JUnitCore().run(StartHost::class.java)
            result.failures.forEach { println("! ${it.trace}") }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
