/*
 * Posted by Auth: login true after sign-in, false after logout.
 */
package earth.oneclick.model.auth

data class AuthEvent(
        val login: Boolean
)
