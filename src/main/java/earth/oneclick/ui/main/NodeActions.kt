/*
 * Carries out user actions on nodes by delegating to AngConfigManager. When the service is
 * running, it keeps the service in step through Utils restart/stop calls or a live outbound switch
 * on CoreClient. select and remove read the selection before changing it, because the later
 * decision depends on what was selected beforehand. Editing, renaming and sharing look up server
 * data by guid and report outcomes through a toast or the onRenamed callback.
 */
package earth.oneclick.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import earth.oneclick.R
import earth.oneclick.core.CoreClient
import earth.oneclick.databinding.ItemQrcodeBinding
import earth.oneclick.dto.AngConfig
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.ScreenUtil
import earth.oneclick.util.ServerEditor
import earth.oneclick.util.Utils
import kotlin.concurrent.thread

/**
 * 节点相关操作：选中、删除、编辑/改名、分享。
 *   选中与删除依赖改动前的快照判断是否需要重启或停止服务。
 */
object NodeActions {

    /**
     * 选中某节点。运行中且选择有变时：同组内只切换出站（失败再重启服务），换组则重启服务。
     * @return 选择是否有变。
     */
    fun select(context: Context, groupId: String, id: String): Boolean {
        val configs = AngConfigManager.configs
        val wasSame = configs.selectedGroup == groupId
        // With group A and node x selected, select(A, y) gives wasSame and changed true, so only
        // the outbound switches. select(B, x) changes group and restarts the service. select(A, x)
        // changes nothing.
        val changed = !(wasSame && configs.selected == id)
        AngConfigManager.select(groupId, id)
        if (AngConfigManager.isRunning && changed) {
            // 后台线程与重启服务都使用 applicationContext
            val app = context.applicationContext
            if (wasSame) {
                // The switch runs on a new thread; any exception from it falls back to a full
                // restart.
                thread { runCatching { CoreClient.selectOutbound(id) }.onFailure { Utils.restartVService(app) } }
            } else {
                Utils.restartVService(app)
            }
        }
        return changed
    }

    /**
     * 删除节点。先用 [AngConfigManager.findServer] 判断被删的节点里有没有属于当前选中组的；
     *   有且服务在运行时：删完还有选中项就重启服务，否则停止服务。
     */
    fun remove(context: Context, guids: Collection<String>) {
        val subId = AngConfigManager.configs.selectedGroup  // 改前快照
        // This must run before removeServers, since afterwards findServer no longer sees the
        // removed guids; an empty collection yields false and leaves the service alone.
        val removesCurrent = guids.any { g ->
            val s = AngConfigManager.findServer(g)
            s != null && AngConfigManager.groupOf(s) == subId
        }
        AngConfigManager.removeServers(guids)
        if (AngConfigManager.isRunning && removesCurrent) {
            // Removing a node of the selected group may leave nothing selected, and then the
            // service is stopped rather than restarted.
            if (AngConfigManager.hasSelection()) Utils.restartVService(context) else Utils.stopVService(context)
        }
    }

    /**
     * 编辑节点。已支持类型走各自的编辑页；其它协议仅可改名（别名）。
     */
    fun edit(activity: Activity, server: AngConfig.ServerBean, onRenamed: () -> Unit) {
        // A null class means the type has no editor page, so only the alias can be changed.
        val cls = ServerEditor.editorFor(server)
        if (cls != null) {
            activity.startActivity(Intent(activity, cls).putExtra("guid", server.guid))
        } else {
            showRename(activity, server, onRenamed)
        }
    }

    /** 仅改别名的对话框；非空才写回+回调。 */
    private fun showRename(activity: Activity, server: AngConfig.ServerBean, onRenamed: () -> Unit) {
        val editText = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(server.remarks)
            // Places the cursor after the existing name.
            setSelection(text.length)
        }
        val frame = FrameLayout(activity).apply {
            val margin = ScreenUtil.dip2px(20)
            // Full width, natural height, with 20 dp side margins.
            addView(editText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = margin
                rightMargin = margin
            })
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.server_rename)
            .setMessage(R.string.server_rename_only_tips)
            .setView(frame)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = editText.text.toString().trim()
                // Whitespace-only input trims to empty, so the dialog closes without renaming or
                // calling back.
                if (name.isNotEmpty()) {
                    AngConfigManager.renameServer(server.guid, name)
                    onRenamed()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 能否生成分享链接。 */
    fun canShare(server: AngConfig.ServerBean): Boolean = AngConfigManager.shareText(server.guid).isNotEmpty()

    /** 显示节点分享二维码。生成失败 toast。 */
    fun showQrCode(activity: Activity, server: AngConfig.ServerBean) {
        // The result is a bitmap fed straight to the image view; null leads to the failure toast
        // instead of a dialog.
        val bitmap = AngConfigManager.share2QRCode(server.guid)
        if (bitmap == null) {
            toast(R.string.toast_failure)
            return
        }
        val binding = ItemQrcodeBinding.inflate(activity.layoutInflater)
        binding.ivQcode.setImageBitmap(bitmap)
        AlertDialog.Builder(activity).setView(binding.root).show()
    }

    /** 复制节点分享链接到剪贴板；成功/失败 toast。 */
    fun copyLink(server: AngConfig.ServerBean) {
        toast(if (AngConfigManager.share2Clipboard(server.guid)) R.string.toast_success else R.string.toast_failure)
    }
}
