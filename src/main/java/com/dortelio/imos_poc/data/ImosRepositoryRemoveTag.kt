package com.dortelio.imos_poc.data

/** 장비에서 태그 해제. */
suspend fun ImosRepository.removeTag(equipmentId: String, uid: String): Map<String, Any> =
    api.removeTag(equipmentId, uid)
