package earth.oneclick.model.plan

/**
 * Plan type codes: free trial, subscription, or single purchase.
 */
object PlanType {
    const val FREE = 0      // 免费试用
    const val SUBSCRIBE = 1 // 订阅
    const val SINGLE = 2    // 单点
}
