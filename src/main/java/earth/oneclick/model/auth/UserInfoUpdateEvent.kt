/*
 * A payload-free signal that Auth posts after saving a fresh user.
 */
package earth.oneclick.model.auth

class UserInfoUpdateEvent
