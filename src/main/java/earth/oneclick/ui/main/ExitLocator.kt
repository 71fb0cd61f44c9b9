/*
 * Looks up the current exit location by polling the configured lookup URLs and reports the result
 * as a State. query launches one coroutine on the given scope: it waits, then calls fetch on the
 * IO dispatcher up to ATTEMPTS times. Every state change goes through update, which fires
 * onChanged only when the value really differs. reset and a forced query cancel the previous job
 * first, so job holds at most one lookup.
 */
package earth.oneclick.ui.main

import android.util.Log
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * “当前出口”定位：向 [AppConfig.locationUrls] 里按序查归属地。
 *   带重试：每次查询前先等待一个间隔，查不到再试，几次都失败才定论。
 *   同一时刻只查一次（靠 [query] 自身的防重，不各自重复请求）。
 */
class ExitLocator(
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) {
    /**
     * Idle and Failed both let a plain query start again; Loading and Found block it unless
     * forced.
     */
    sealed class State {
        object Idle : State()
        object Loading : State()
        data class Found(val info: Info) : State()
        object Failed : State()
    }

    data class Info(
        val country: String,
        val countryCode: String,
        val city: String,
        val ip: String,
    )

    var state: State = State.Idle
        private set

    private var job: Job? = null

    /**
     * 开始定位。已在查或已查到（[State.Loading] / [State.Found]）时不重复，除非 [force]。
     *   查不到按 [ATTEMPTS] 次、间隔 [ATTEMPT_DELAY_MS] 毫秒重试，全败才记 [State.Failed]。
     */
    fun query(refresh: Boolean = false, force: Boolean = refresh) {
        val s = state
        if (!force && (s is State.Found || s is State.Loading)) return
        job?.cancel()
        update(State.Loading)
        job = scope.launch {
            // 首次查询前也先等待一个间隔
            delay(ATTEMPT_DELAY_MS)
            repeat(ATTEMPTS) { i ->
                val info = withContext(Dispatchers.IO) { fetch() }
                if (info != null) {
                    update(State.Found(info))
                    return@launch
                }
                // No wait follows the last attempt, so 3 attempts give one initial delay plus two
                // between attempts: 3000 ms of pauses on top of request time.
                if (i < ATTEMPTS - 1) delay(ATTEMPT_DELAY_MS)
            }
            update(State.Failed)
        }
    }

    /** 清零：取消进行中的查询并回到 [State.Idle]，下次能重新查。 */
    fun reset() {
        job?.cancel()
        job = null
        update(State.Idle)
    }

    private fun update(news: State) {
        // Found is a data class, so a repeat lookup returning identical Info does not call
        // onChanged again.
        if (state == news) return
        state = news
        onChanged()
    }

    private fun fetch(): Info? {
        for (urlStr in AppConfig.locationUrls) {
            try {
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                try {
                    // A non-200 code, an unparsable body or a missing country moves on to the next
                    // URL; the first URL that yields a country wins.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "$urlStr 返回 ${conn.responseCode}")
                        continue
                    }
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    @Suppress("UNCHECKED_CAST")
                    val json = AngApplication.GSON.fromJson(body, Map::class.java) as? Map<String, Any?>
                        ?: continue
                    val country = json["country"]?.toString().orEmpty()
                    if (country.isEmpty()) continue
                    // Responses name fields differently, so the code falls back from cc to
                    // countryCode and from ip to query; absent fields become empty strings.
                    return Info(
                        country = country,
                        countryCode = (json["cc"] ?: json["countryCode"])?.toString().orEmpty(),
                        city = json["city"]?.toString().orEmpty(),
                        ip = (json["ip"] ?: json["query"])?.toString().orEmpty(),
                    )
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Exceptions are logged and swallowed so one bad URL does not end the loop.
                Log.d(TAG, "$urlStr 失败：$e")
            }
        }
        return null
    }

    companion object {
        private const val TAG = "ExitLocator"
        private const val TIMEOUT_MS = 6000
        private const val ATTEMPTS = 3
        private const val ATTEMPT_DELAY_MS = 1000L
    }
}
