package com.dortelio.imos_poc.data.net

/**
 * 장비 목록 응답 래퍼.
 */
data class AdminEquipmentListResponse(val items: List<AdminEquipmentDto>)
