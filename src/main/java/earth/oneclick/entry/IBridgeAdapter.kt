package earth.oneclick.entry

/**
 * Interface of bridge, should be inject into [Entry.bridgeAdapterList].
 */
interface IBridgeAdapter {

    /**
     * bridge host.
     */
    fun getHost(): String

    /**
     * receive message from bridge.
     * @param action message from bridge
     * @return true if the message was handled
     */
    fun handle(action: String): Boolean

    fun start()

    fun close()

    fun call(function: String?, code: Int, result: Any? = null)

    fun createCallBackParam(function: String?, code: Int, result: Any?): String

}
