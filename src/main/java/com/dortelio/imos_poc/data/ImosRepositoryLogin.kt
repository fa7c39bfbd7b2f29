package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.ApiClient

/**
 * 로그인. 성공 시 세션을 저장한다. 비밀번호 변경이 필요한 계정은 마스터를 받지 않고
 * 곧바로 호출자에게 넘긴다. 마스터 갱신 실패는 무시한다.
 */
suspend fun ImosRepository.login(loginId: String, password: String): Boolean {
    val dto = ApiClient.login(loginId, password, session.deviceId())
    session.save(dto)
    if (dto.mustChangePassword) return true
    // Refresh errors are swallowed, so login still returns false once the session is saved.
    runCatching { refreshMaster() }
    return false
}
