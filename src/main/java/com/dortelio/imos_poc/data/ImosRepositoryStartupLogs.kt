package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.StartupLogDto

/** 기동/정지 로그 조회. */
suspend fun ImosRepository.startupLogs(limit: Int): List<StartupLogDto> =
    api.startupLogs(limit = limit).items
