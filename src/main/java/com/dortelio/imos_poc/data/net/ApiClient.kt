package com.dortelio.imos_poc.data.net

import com.dortelio.imos_poc.BuildConfig
import com.dortelio.imos_poc.data.local.SessionStore
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Retrofit access for the whole API. Two clients underneath:
 *
 * - [plainApi]: no auth, no 401 handling, and its own shorter timeouts — for
 *   login and token refresh, before any valid token exists.
 * - [api]: bearer auth + one-shot refresh-on-401.
 */
object ApiClient {

    private const val BASE_URL = BuildConfig.API_BASE_URL

    /**
     * Must be set through init before the first request on api; the interceptor reads it and
     * throws if it was never set.
     */
    private lateinit var sessionStore: SessionStore

    fun init(store: SessionStore) {
        sessionStore = store
    }

    /**
     * At NONE nothing is logged, so passwords and tokens in bodies and headers never reach the
     * log.
     */
    private fun logging(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

    /** Bare client for login and token refresh: no token, bounded timeouts. */
    private val plainRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(logging())
                    .build(),
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private val plainApi: ImosApi by lazy { plainRetrofit.create(ImosApi::class.java) }

    /** Logs in through the unauthenticated client. */
    suspend fun login(loginId: String, password: String, deviceId: String): SessionDto =
        plainApi.login(LoginRequest(loginId, password, deviceId))

    /** Authenticated client with refresh-on-401. */
    private val authRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(AuthInterceptor())
                    .addInterceptor(logging())
                    .build(),
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: ImosApi by lazy { authRetrofit.create(ImosApi::class.java) }

    private class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Captured before sending so a 401 can be compared with the token now stored.
            val sentToken = sessionStore.accessToken()
            var response = chain.proceed(withAuth(chain.request(), sentToken))
            // A request sent without a token (null) that gets a 401 also triggers a refresh.
            if (response.code != 401) return response

            // Token rejected — refresh at most once (serialized), then replay. A refresh that fails on
            // the network releases the rejected response and fails this request the same way.
            val fresh = try {
                synchronized(lock) {
                    val current = sessionStore.accessToken()
                    // Another request already refreshed while we waited — reuse it.
                    if (current != null && current != sentToken) current else refreshBlocking()
                }
            } catch (e: IOException) {
                response.close()
                throw e
            }
            return if (fresh != null) {
                // Releases the rejected response's connection before the single replay.
                response.close()
                chain.proceed(withAuth(chain.request(), fresh))
            } else {
                // The original 401 goes back to Retrofit as an HttpException, and ApiException
                // reports it as an auth failure. A replay that fails again is not retried.
                response
            }
        }

        private fun withAuth(request: Request, token: String?): Request =
            if (token == null) request
            else request.newBuilder().header("Authorization", "Bearer $token").build()

        /** Synchronous refresh using the plain client (no auth interceptor → no recursion). */
        private fun refreshBlocking(): String? {
            val refreshToken = sessionStore.refreshToken() ?: return null
            return try {
                val call = plainRetrofit.create(RefreshApi::class.java)
                    .refresh(RefreshRequest(refreshToken))
                // body() is null for any non-2xx reply, which clears the session.
                val session = call.execute().body()
                if (session != null) {
                    sessionStore.save(session)
                    session.accessToken
                } else {
                    sessionStore.clear() // refresh rejected → force re-login
                    null
                }
            } catch (e: IOException) {
                // A network error keeps the session: the refresh is tried again on the next 401.
                throw e
            } catch (e: Exception) {
                sessionStore.clear()
                null
            }
        }

        companion object {
            /**
             * In the companion, so every refresh is serialized however many interceptors exist.
             */
            private val lock = Any()
        }
    }

    /**
     * Blocking Call, because the interceptor runs on an OkHttp thread and cannot suspend.
     */
    private interface RefreshApi {
        @POST("api/v1/auth/refresh")
        fun refresh(@Body body: RefreshRequest): Call<SessionDto>
    }
}
