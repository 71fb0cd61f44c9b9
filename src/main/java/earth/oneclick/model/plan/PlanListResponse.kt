/*
 * Wraps a list of Plan objects as one response body.
 */
package earth.oneclick.model.plan

data class PlanListResponse(
    val list: List<Plan>
)
