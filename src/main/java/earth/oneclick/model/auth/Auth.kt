/*
 * Keeps the current user and session token in memory and mirrors them into preferences under
 * PREF_USER and PREF_USER_TOKEN. validate restores both from preferences. Each login first stores
 * the returned token, then chains getUserInfo, which replaces user, saves it as JSON and posts
 * UserInfoUpdateEvent. Only after that refresh succeeds do logins post AuthEvent(true) and
 * bindEmail post BindEvent(true). logout clears the state and posts AuthEvent(false). The network
 * calls and their side effects run only when a caller subscribes to the returned Observable.
 */
package earth.oneclick.model.auth

import earth.oneclick.AngApplication
import earth.oneclick.log.L
import earth.oneclick.model.user.User
import earth.oneclick.net.Net
import earth.oneclick.net.exception.ApiExceptionTransformer
import earth.oneclick.net.model.ResponseWrapper

import io.reactivex.rxjava3.core.Observable

import org.greenrobot.eventbus.EventBus

object Auth {
    /**
     * Starts as a blank User. It is replaced only by a stored user with a nonzero userId, by a
     * successful getUserInfo, or by logout.
     */
    var user: User =
        User()
    private var token: String? = null

    fun getUserToken(): String? {
        return token
    }

    /**
     * Call this before relying on isLogin. The token is always overwritten from preferences, while
     * user keeps its current value if the stored JSON is missing, unparseable or has userId 0.
     */
    fun validate() {
        val userJson = AngApplication.CONTEXT.defaultDPreference.getPrefString(
            "PREF_USER", ""
        )
        token = AngApplication.CONTEXT.defaultDPreference.getPrefString(
            "PREF_USER_TOKEN", ""
        )
        if (!userJson.isNullOrEmpty()) {
            val u = try {
                AngApplication.GSON.fromJson(
                    userJson,
                    User::class.java
                )
            } catch (e: Throwable) {
                L.error(e)
                null
            }
            // A parsed user whose userId is 0 counts as absent, so the current user is kept.
            if (null != u && u.userId != 0L) {
                user = u
            }
        }
    }

    /**
     * Checks only that a token exists, so user may still be the blank default.
     */
    fun isLogin(): Boolean {
        return !token.isNullOrEmpty()
    }

    fun getUserInfo(): Observable<ResponseWrapper<User?>> {
        return Net.ACTION.getUserInfo()
            .compose(ApiExceptionTransformer<User?>())
            .doOnNext { wrapper: ResponseWrapper<User?> ->
                val newUser: User? = wrapper.data
                // A failed response or null data leaves memory and preferences unchanged and posts
                // no event.
                if (wrapper.isOk && newUser != null) {
                    user = newUser
                    AngApplication.CONTEXT.defaultDPreference.setPrefString(
                        "PREF_USER",
                        AngApplication.GSON.toJson(user)
                    )
                    EventBus.getDefault().post(UserInfoUpdateEvent())
                }
            }
    }

    fun guestLogin(): Observable<ResponseWrapper<User?>> {
        return Net.ACTION.guestLogin()
            .compose(ApiExceptionTransformer<User?>())
            .doOnNext {
                val loginUser: User? = it.data
                if (it.isOk && loginUser != null) {
                    // The token is stored before the flatMap, so it is in place when getUserInfo
                    // is requested.
                    token = loginUser.token
                    AngApplication.CONTEXT.defaultDPreference.setPrefString(
                            "PREF_USER_TOKEN", 
                            token
                    )
                }
            }
            .flatMap { getUserInfo() }
            .doOnNext {
                // The flatMap runs whatever the login response was. This check looks at the
                // user-info response, so AuthEvent is posted only when that refresh returns data.
                val user: User? = it.data
                if (it.isOk && user != null) {
                    EventBus.getDefault().post(AuthEvent(true))
                }
            }
    }

    fun emailLogin(
        email: String,
        password: String
    ): Observable<ResponseWrapper<User?>> {
        return Net.ACTION.emailLogin(email, password)
            .compose(ApiExceptionTransformer<User?>())
            .doOnNext {
                val loginUser: User? = it.data
                if (it.isOk && loginUser != null) {
                    token = loginUser.token
                    AngApplication.CONTEXT.defaultDPreference.setPrefString(
                        "PREF_USER_TOKEN", token
                    )
                }
            }
            .flatMap { getUserInfo() }
            .doOnNext {
                val loginUser = it.data
                if (it.isOk && loginUser != null) {
                    EventBus.getDefault().post(AuthEvent(true))
                }
            }
    }

    fun bindEmail(
        email: String,
        password: String
    ): Observable<ResponseWrapper<User?>> {
        // The bind response is not inspected here. Success is judged from the user-info refresh
        // that follows.
        return Net.ACTION.bindEmail(email, password)
            .compose(ApiExceptionTransformer<User?>())
            .flatMap { getUserInfo() }
            .doOnNext {
                val user: User? = it.data
                if (it.isOk && user != null) {
                    EventBus.getDefault().post(BindEvent(true))
                }
            }
    }

    fun logout() {
        user = User()
        token = null
        AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER", "")
        AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER_TOKEN", "")
        // Also zeroes the ONE_CLICK_PLUS_EXPIRE_TIPS_TIME preference as part of the reset.
        AngApplication.CONTEXT.defaultDPreference.setPrefLong("ONE_CLICK_PLUS_EXPIRE_TIPS_TIME", 0)
        EventBus.getDefault().post(AuthEvent(false))
    }
}
