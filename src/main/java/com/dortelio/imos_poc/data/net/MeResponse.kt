package com.dortelio.imos_poc.data.net

/** 사용자 정보와 권한 목록 응답 */
data class MeResponse(
    val user: UserDto,
    val permissions: List<String>,
)
