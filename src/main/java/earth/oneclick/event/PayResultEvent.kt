package earth.oneclick.event

// 支付结果
data class PayResultEvent (
    val success: Boolean
)
