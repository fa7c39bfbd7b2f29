package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.StartupSessionDto
import com.dortelio.imos_poc.data.net.StepRequest

/** Advance the startup step flow with an arbitrary next-step body. */
suspend fun ImosRepository.advanceStartup(sessionId: String, body: StepRequest): StartupSessionDto =
    call { ImosRepository.api.advanceStep(sessionId, body) }
