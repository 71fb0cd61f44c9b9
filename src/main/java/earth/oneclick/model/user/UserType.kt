/*
 * Codes for User.type: 0 means guest, 1 a normal account.
 */
package earth.oneclick.model.user

object UserType {
    const val GUEST = 0
    const val NORMAL = 1
}
