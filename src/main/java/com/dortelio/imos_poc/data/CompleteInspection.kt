package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.CompleteInspectionRequest
import com.dortelio.imos_poc.data.net.InspectionDto

/** Complete the inspection [id] with the given body; returns the server's
 *  inspection. */
suspend fun ImosRepository.completeInspection(id: String, body: CompleteInspectionRequest): InspectionDto =
    call { ImosRepository.api.completeInspection(id, body) }
