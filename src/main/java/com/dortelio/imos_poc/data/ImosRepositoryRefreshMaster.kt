package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.BootstrapDto

/**
 * 서버의 부트스트랩 한 번으로 로컬 마스터를 채우고, 부트스트랩 안에 들어온 현재 사용자
 * 정보/권한을 세션에 반영한다.
 */
suspend fun ImosRepository.refreshMaster(): BootstrapDto {
    val dto = api.bootstrap()
    master.save(dto)
    // Runs after master.save, so a save failure leaves the session user unchanged.
    session.updateUser(dto.user, dto.permissions)
    return dto
}
