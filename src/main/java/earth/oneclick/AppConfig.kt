/*
 * App-wide constants: the message codes the UI and the connection service exchange by broadcast
 * (the "key" extra; the text goes in "content"), their broadcast actions, and the lookup services
 * ExitLocator asks for the exit location.
 */
package earth.oneclick

object AppConfig {
    /** Broadcast to the service; sent only inside the app's own package. */
    const val BROADCAST_ACTION_SERVICE = "earth.oneclick.action.service"
    /** Broadcast from the service to the screens and the widget. */
    const val BROADCAST_ACTION_ACTIVITY = "earth.oneclick.action.activity"

    // UI → service
    /** Asks the service for its state; it answers RUNNING or NOT_RUNNING. */
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_RESTART = 5

    // service → UI
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41

    /**
     * IP-geolocation lookups tried in order. Each answers JSON about the caller's address with a
     * "country" name, and a code ("cc" or "countryCode"), "city" and the address ("ip" or "query")
     * where it has them.
     */
    val locationUrls: List<String>
        get() = System.getProperty(LOCATION_URL_PROPERTY)?.let { listOf(it) } ?: listOf(
            "https://api.myip.com",
            "http://ip-api.com/json/?fields=country,countryCode,city,query",
            "https://api.ip.sb/geoip",
        )

    /** A system property that, when set, replaces the lookups above with this one URL. */
    const val LOCATION_URL_PROPERTY = "oneclick.location.url"
}
