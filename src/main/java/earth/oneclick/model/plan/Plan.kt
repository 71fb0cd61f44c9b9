/*
 * Describes a purchasable plan; prices are held as integer hundredths and formatted as decimals
 * for display.
 */
package earth.oneclick.model.plan

class Plan(
    val bandwidth: Int = 0,
    val connectLimit: Int = 0,
    val content: String? = null,
    val duration: Int = 0,
    val durationType: Int = 0,  // 重置间隔类型; 0:按天重置 1:按月重置
    val expireTime: Long = 0,
    val id: Long = 0,
    val originalPrice: Long = 0,
    val quota: Long = 0,
    val salePrice: Long = 0,
    val priceUnit: Long = 0,
    val priceDesc: String? = null,
    val productId: String = "",
    val title: String? = null,
    val type: Int = 0,
    val url: String? = null,
) {
    /**
     * Float division by 100, so salePrice 1999 becomes "19.99".
     */
    fun formatSalePrice(): String {
        return (salePrice / 100f).toString();
    }

    /**
     * Same conversion as the sale price, applied to priceUnit.
     */
    fun formatPriceUnit(): String {
        return (priceUnit / 100f).toString();
    }

}
