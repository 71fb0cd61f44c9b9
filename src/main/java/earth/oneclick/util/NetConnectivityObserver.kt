/*
 * Exposes network state as an RxJava Flowable. init wires a NetChangeReceiver listener into a
 * serialized BehaviorProcessor, then starts the receiver and pushes the current type, so new
 * subscribers receive the latest state at once.
 */
package earth.oneclick.util

import android.content.Context
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.processors.FlowableProcessor

object NetConnectivityObserver {

    private val networkProcessor: FlowableProcessor<NetState> =
        BehaviorProcessor.create<NetState>().toSerialized()
    private var hasInit = false

    fun listenNetwork(): Flowable<NetState> {
        return networkProcessor.share()
    }

    fun init(context: Context) {
        if (hasInit) return
        hasInit = true
        // Registered before the receiver starts, so the first change is forwarded.
        NetChangeReceiver.registerNetStateListener { networkProcessor.onNext(it) }
        NetChangeReceiver.startReceiver(context)
        networkProcessor.onNext(NetConnectivityStateUtil.getInstance(context).netType)
    }
}
