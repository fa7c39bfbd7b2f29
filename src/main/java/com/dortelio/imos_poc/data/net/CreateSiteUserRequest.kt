package com.dortelio.imos_poc.data.net

/** 현장 계정 생성 요청. */
data class CreateSiteUserRequest(
    val name: String,
    val loginId: String,
    val password: String,
    val role: String,
    val siteId: String? = null,
)
