/*
 * Integer codes for how often a plan's quota resets, stored in Plan.durationType.
 */
package earth.oneclick.model.plan

object DurationType {
    const val RESET_BY_DAY = 0
    const val RESET_BY_MONTH = 1
}
