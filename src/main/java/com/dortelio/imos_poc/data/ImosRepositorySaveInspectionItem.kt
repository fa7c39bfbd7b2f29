package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.InspectionDto
import com.dortelio.imos_poc.data.net.SaveItemRequest

/** 세션의 항목 1개 저장 → 갱신된 세션 DTO 반환. */
suspend fun ImosRepository.saveInspectionItem(id: String, itemId: String, body: SaveItemRequest): InspectionDto =
    api.saveInspectionItem(id, itemId, body)
