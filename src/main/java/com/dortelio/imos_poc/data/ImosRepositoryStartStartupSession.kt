package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.StartSessionRequest
import com.dortelio.imos_poc.data.net.StartupSessionDto

/** 기동/정지 기록 시작. */
suspend fun ImosRepository.startStartupSession(body: StartSessionRequest): StartupSessionDto =
    api.startSession(body)
