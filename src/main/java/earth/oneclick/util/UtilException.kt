/*
 * Thrown by the app's helpers when the device cannot give what they need, such as external storage
 * that is not mounted (message "MISS_SD_CARD").
 */
package earth.oneclick.util

class UtilException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
