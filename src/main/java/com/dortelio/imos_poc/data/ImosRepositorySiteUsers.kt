package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.UserDto

/** 현장 사용자 목록. siteId 생략 시 현재 사용자의 현장. */
suspend fun ImosRepository.siteUsers(siteId: String? = null): List<UserDto> {
    // Null reaches the API when siteId is omitted and currentUser is null.
    return api.siteUsers(siteId ?: currentUser?.siteId).items
}
