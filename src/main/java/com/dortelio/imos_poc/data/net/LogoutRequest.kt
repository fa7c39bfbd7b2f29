package com.dortelio.imos_poc.data.net

/** 로그아웃 요청 */
data class LogoutRequest(
    val refreshToken: String?,
)
