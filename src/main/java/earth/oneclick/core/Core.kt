/*
 * Wraps the native libraries behind one object. setup configures Libbox once per process, and
 * installRuleSets copies the bundled rule-set assets into app storage. The other methods pass JSON
 * strings to Ocbox and convert requests and results through CoreJson. setup is meant to run before
 * those calls, as AngApplication does in onCreate. urlTest also adds the active network's DNS
 * server to its request.
 */
package earth.oneclick.core

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import earth.oneclick.BuildConfig
import earth.oneclick.dto.AngConfig
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.ocbox.Ocbox
import java.io.File
import java.net.Inet4Address

object Core {
    private const val TAG = "Core"

    private var setupDone = false
    private val RULE_SETS = listOf("geosite-cn.srs", "geoip-cn.srs")

    /**
     * 幂等初始化内核.
     * 进程启动时调用一次，之后所有 Ocbox 调用直接使用。
     *
     * @param context 应用上下文
     * @param processName "ui" 或 "service"，仅用于崩溃报告
     */

    @Synchronized
    fun setup(context: Context, processName: String) {
        if (setupDone) return
        val app = context.applicationContext
        val workingDir = File(app.filesDir, "core")
        workingDir.mkdirs()
        app.cacheDir.mkdirs()

        val options = SetupOptions().apply {
            basePath = app.filesDir.path
            workingPath = workingDir.path
            tempPath = app.cacheDir.path
            fixAndroidStack = true
            logMaxLines = 3000
            debug = false
            crashReportSource = processName
            appVersion = BuildConfig.VERSION_CODE.toString()
            appMarketingVersion = BuildConfig.VERSION_NAME
        }
        Libbox.setup(options)

        // Set only after Libbox.setup returns; if that throws, a later call tries again.
        setupDone = true
    }

    // --- sing-box 内置规则集 ---
    /** 规则集本地目录（lastUpdateTime 变了会整批重覆盖） */
    fun ruleSetDir(context: Context): File =
        File(context.applicationContext.filesDir, "rulesets")

    /**
     * 从 APK assets 复制规则集到 rulesets/，离线自包含。
     * 已安装且版本标记一致（lastUpdateTime，取不到时为 "31"）直接跳过。
     */
    fun installRuleSets(context: Context) {
        val app = context.applicationContext
        val dir = ruleSetDir(app).apply { mkdirs() }
        // lastUpdateTime changes with each install or update, so a new APK forces the assets to be
        // copied again; the fallback string is used when the lookup throws.
        val marker = try {
            app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime.toString()
        } catch (e: Exception) {
            "31"
        }
        val stampFile = File(dir, "installed")
        // Copying is skipped only when the stamp matches and every listed file exists, so a
        // deleted rule set is restored even when the stamp is current.
        if (stampFile.exists() && stampFile.readText() == marker && RULE_SETS.all { File(dir, it).exists() }) {
            return
        }
        try {
            for (name in RULE_SETS) {
                val target = File(dir, name)
                // Each asset is copied to a temp file in the same directory and then renamed onto
                // the target; if the rename fails, the temp file is deleted and error() throws,
                // which ends the loop.
                val tmp = File.createTempFile(name, ".tmp", dir)
                app.assets.open("rulesets/$name").use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
                if (!tmp.renameTo(target)) {
                    tmp.delete()
                    error("无法写入 $name")
                }
            }
            // Written last, so a failed copy leaves the old stamp in place and the next start
            // tries again.
            stampFile.writeText(marker)
        } catch (e: Exception) {
            Log.e(TAG, "复制规则集失败", e)
        }
    }

    // --- 其余 JSON 包装都委托给 Ocbox ---

    fun version(): String = Ocbox.coreVersion()

    fun parseLink(text: String): JsonObject =
        JsonParser.parseString(Ocbox.parseLink(text)).asJsonObject

    fun parseSubscription(body: String): ParsedSubscription =
        CoreJson.parseSubscriptionResult(Ocbox.parseSubscription(body))

    fun applyClashProfile(primaryBody: String, clashBody: String): ParsedSubscription =
        CoreJson.parseSubscriptionResult(Ocbox.applyClashProfile(primaryBody, clashBody))

    /** 解析 HTTP `subscription-userinfo` 响应头为流量用量；头缺失/为空返回 null。 */
    fun parseUsage(header: String?): AngConfig.SubUsage? {
        if (header.isNullOrBlank()) return null
        return CoreJson.parseUsage(Ocbox.parseSubscriptionUserinfo(header))
    }

    fun looksLikeSubscriptionUrl(text: String): Boolean =
        Ocbox.looksLikeSubscriptionURL(text)

    fun buildConfig(
        servers: List<AngConfig.ServerBean>,
        selected: String,
        settings: CoreSettings
    ): BuildResult =
        CoreJson.parseBuildResult(
            Ocbox.buildConfig(CoreJson.buildConfigRequest(servers, selected, settings))
        )

    /**
     * The DNS server sent is empty when there is no active network, no link properties or no
     * server.
     */
    fun urlTest(context: Context, node: JsonObject, url: String = ""): Int =
        Ocbox.urlTest(
            CoreJson.urlTestRequest(node, currentDnsServer(context), url = url)
        )

    /** 当前活动网络的首选 DNS（优先 IPv4）。*/
    fun currentDnsServer(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork ?: return ""
        val linkProperties = manager.getLinkProperties(activeNetwork) ?: return ""
        val servers = linkProperties.dnsServers ?: return ""
        // Prefers the first IPv4 server and otherwise takes the first of any family; for example,
        // a list of one IPv6 and one IPv4 server yields the IPv4 one.
        val server = servers.firstOrNull { it is Inet4Address } ?: servers.firstOrNull() ?: return ""
        // Drops the scope suffix after '%' that IPv6 link-local addresses carry.
        return server.hostAddress.orEmpty().substringBefore('%')
    }
}
