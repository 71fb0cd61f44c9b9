/*
 * A user with email, token, type code and an optional current UserPlan.
 */
package earth.oneclick.model.user

data class User(
    val email: String? = null,
    val emailVerify: Int = 0,
    val token: String? = null,
    val type: Int = 0,      // 用户类型; 0:游客; 1:正有效账号;
    val userId: Long = 0,
    val plan: UserPlan? = null
)
