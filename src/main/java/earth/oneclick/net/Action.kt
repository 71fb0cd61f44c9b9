/*
 * Retrofit service interface listing the app's HTTP endpoints, each returning an RxJava Observable
 * of ResponseWrapper around the payload type. Net.ACTION builds the single shared instance through
 * RetrofitUtil. GET calls and guestLogin send no parameters, and the remaining POST calls send
 * form fields.
 */
package earth.oneclick.net

import earth.oneclick.model.plan.PlanListResponse
import earth.oneclick.model.user.User
import earth.oneclick.net.model.ResponseWrapper
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface Action {

    @GET("/plan/list")
    fun getPlanList() : Observable<ResponseWrapper<PlanListResponse>>
    
    @POST("/login/guest")
    fun guestLogin() : Observable<ResponseWrapper<User>>

    @GET("/user/info")
    fun getUserInfo() : Observable<ResponseWrapper<User>>

    @GET("/user/plan/list")
    fun getUserPlanList() : Observable<ResponseWrapper<PlanListResponse>>

    @FormUrlEncoded
    @POST("/order/free")
    fun orderFree(
        @Field("planId") planId : Long
    ) : Observable<ResponseWrapper<Any?>>

    @FormUrlEncoded
    @POST("/order/google/verify")
    fun googlePayVerify(
        @Field("orderId") orderId : String,
        @Field("productId") productId : String,
        @Field("token") token : String
    ) : Observable<ResponseWrapper<Any?>>

    /**
     * The password goes out under the form name "pwd", not "password".
     */
    @FormUrlEncoded
    @POST("/login/email")
    fun emailLogin(
        @Field("email") email : String,
        @Field("pwd") password : String
    ) : Observable<ResponseWrapper<User?>>

    @FormUrlEncoded
    @POST("/user/email/bind")
    fun bindEmail(
        @Field("email") email : String,
        @Field("pwd") password : String
    ) : Observable<ResponseWrapper<User?>>

}
