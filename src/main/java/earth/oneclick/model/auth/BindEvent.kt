/*
 * Posted by Auth with success true once email binding refreshes user info.
 */
package earth.oneclick.model.auth

data class BindEvent(
        val success: Boolean
)
