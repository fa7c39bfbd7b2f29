/*
 * Persists a login session in private SharedPreferences. save writes the tokens, the user as JSON,
 * the permission set and the expiry in one apply, updateUser replaces only the user and
 * permissions, and clear removes all five session keys. Each getter reads its own value back.
 * isLoggedIn requires both an access token and a user that parses. The device id uses the same
 * preferences file but is not a session key, so it survives clear.
 */
package com.dortelio.imos_poc.data.local

import android.content.Context
import android.content.SharedPreferences
import com.dortelio.imos_poc.data.net.SessionDto
import com.dortelio.imos_poc.data.net.UserDto
import com.google.gson.Gson
import java.util.UUID

/**
 * Own-API 세션 저장 (SharedPreferences). 로그인 응답의 토큰 / 사용자 / 권한을 영속화한다.
 */
class SessionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun accessToken(): String? = prefs.getString(KEY_ACCESS, null)
    fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    fun user(): UserDto? =
        prefs.getString(KEY_USER, null)?.let { runCatching { gson.fromJson(it, UserDto::class.java) }.getOrNull() }

    /**
     * Permissions are kept as a set, so duplicates collapse and the list order is not preserved.
     */
    fun permissions(): List<String> = prefs.getStringSet(KEY_PERMISSIONS, emptySet())?.toList() ?: emptyList()

    fun isLoggedIn(): Boolean = accessToken() != null && user() != null

    /** 기기 식별자 (최초 생성 후 고정). 로그아웃에도 보존. */
    fun deviceId(): String {
        // The first call generates and stores the id, and every later call returns that stored
        // value.
        prefs.getString(KEY_DEVICE, null)?.let { return it }
        val newId = "android-${UUID.randomUUID()}"
        prefs.edit().putString(KEY_DEVICE, newId).apply()
        return newId
    }

    fun save(session: SessionDto) {
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putString(KEY_USER, gson.toJson(session.user))
            .putStringSet(KEY_PERMISSIONS, session.permissions.toSet())
            .putLong(KEY_EXPIRES, session.expiresAt)
            .apply()
    }

    /** 사용자/권한 갱신 (스냅샷). */
    fun updateUser(user: UserDto, permissions: List<String>) {
        prefs.edit()
            .putString(KEY_USER, gson.toJson(user))
            .putStringSet(KEY_PERMISSIONS, permissions.toSet())
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_USER)
            .remove(KEY_PERMISSIONS)
            .remove(KEY_EXPIRES)
            // device_id 는 의도적으로 보존 — 기기 단위 영구 식별값
            .apply()
    }

    /**
     * Returns 0 when no session was saved or after clear.
     */
    fun expiresAt(): Long = prefs.getLong(KEY_EXPIRES, 0L)

    private companion object {
        const val PREFS = "imos_session"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER = "user"
        const val KEY_PERMISSIONS = "permissions"
        const val KEY_EXPIRES = "expires_at"
        const val KEY_DEVICE = "device_id"
    }
}
