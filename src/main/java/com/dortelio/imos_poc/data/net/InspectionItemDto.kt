package com.dortelio.imos_poc.data.net

/**
 * One checklist entry of an inspection, addressed by id in saveInspectionItem.
 */
data class InspectionItemDto(
    val id: String,
    val seq: Int,
    val name: String,
    val status: String,
    val note: String,
    val savedAt: Long?,
    val photoIds: List<String>,
)
