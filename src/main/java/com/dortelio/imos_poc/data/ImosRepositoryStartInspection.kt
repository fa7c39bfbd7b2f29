package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.InspectionDto
import com.dortelio.imos_poc.data.net.StartInspectionRequest

/** 점검 세션 시작. */
suspend fun ImosRepository.startInspection(body: StartInspectionRequest): InspectionDto =
    api.startInspection(body)
