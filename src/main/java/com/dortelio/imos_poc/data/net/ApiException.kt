/*
 * Turns any Throwable into one exception type with a code, a message and an HTTP status, where the
 * status is 0 when there was no response. HTTP errors are decoded from an ApiErrorEnvelope JSON
 * body, IOExceptions become CODE_NETWORK, and anything else becomes CODE_UNKNOWN.
 */
package com.dortelio.imos_poc.data.net

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.HttpException
import java.io.IOException

/**
 * Translates raw network/HTTP errors into a user-facing message.
 * Carries the server's error [code] so callers can branch on it
 * instead of parsing messages.
 */
class ApiException(val code: String, override val message: String, val status: Int) : Exception(message) {

    val isNetworkFailure: Boolean get() = code == CODE_NETWORK
    /**
     * True for any 401 status, or for the ACCOUNT_DISABLED code whatever the status.
     */
    fun isAuthFailure(): Boolean = status == 401 || code == "ACCOUNT_DISABLED"

    companion object {
        const val CODE_NETWORK = "NETWORK_UNAVAILABLE"
        const val CODE_UNKNOWN = "UNKNOWN"

        private val gson = Gson()

        /**
         * An ApiException passes through unchanged, so wrapping twice keeps the first result.
         */
        fun from(t: Throwable): ApiException = when (t) {
            is ApiException -> t
            is HttpException -> fromHttp(t)
            is IOException -> ApiException(CODE_NETWORK, "네트워크에 연결할 수 없습니다.", 0)
            else -> ApiException(CODE_UNKNOWN, t.message ?: "알 수 없는 오류가 발생했습니다.", 0)
        }

        private fun fromHttp(t: HttpException): ApiException {
            val raw = try { t.response()?.errorBody()?.string() } catch (e: IOException) { null }
            val parsed = raw?.let {
                try { gson.fromJson(it, ApiErrorEnvelope::class.java)?.error } catch (e: JsonSyntaxException) { null }
            }
            val code = parsed?.code ?: CODE_UNKNOWN
            // Example: a 500 whose body can't be read or parsed gives code UNKNOWN and the fixed
            // message ending in (500).
            val message = parsed?.message ?: "서버 오류가 발생했습니다. (${t.code()})"
            return ApiException(code, message, t.code())
        }
    }
}
