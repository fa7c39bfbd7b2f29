package com.dortelio.imos_poc.data.net

/** 로그인 요청 */
data class LoginRequest(
    val loginId: String,
    val password: String,
    val deviceId: String?,
)
