package com.dortelio.imos_poc.data.net

/** 사용자 정보. */
data class UserDto(
    val id: String,
    val loginId: String? = null,
    val name: String,
    val role: String,
    val roleLabel: String,
    val siteId: String? = null,
    val siteName: String? = null,
    val siteNames: List<String>? = null,
    val companyName: String? = null,
    val phone: String? = null,
    val active: Boolean = true,
)
