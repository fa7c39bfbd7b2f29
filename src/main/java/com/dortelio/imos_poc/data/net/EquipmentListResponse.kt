package com.dortelio.imos_poc.data.net

/** 설비 목록. */
data class EquipmentListResponse(val items: List<EquipmentDto>)
