/*
 * Codes for UserPlan.expireRemind, telling whether to warn that the plan expires soon.
 */
package earth.oneclick.model.user

object UserPlanExpireRemind {
    const val NO_NEED = 0
    const val NEED = 1
}
