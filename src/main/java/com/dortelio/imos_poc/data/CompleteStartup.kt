package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.CompleteStartupRequest
import com.dortelio.imos_poc.data.net.CompleteStartupResponse

/** Complete the startup session [sessionId] with the given body. */
suspend fun ImosRepository.completeStartup(sessionId: String, body: CompleteStartupRequest): CompleteStartupResponse =
    call { ImosRepository.api.completeSession(sessionId, body) }
