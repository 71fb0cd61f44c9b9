package earth.oneclick.net.cookie

/**
 * Event posted on EventBus when a tracked cookie's value changes; the value may be null.
 */
class CookieChangeEvent(val cookieName : String, val cookieValue: String?) {

}
