package com.dortelio.imos_poc.data.net

/**
 * push 싱크용 점검 한 건.
 */
data class PushInspection(
    val clientInspectionId: String,
    val equipmentId: String,
    val visitVerifiedAt: Long?,
    val startedAt: Long,
    val finishedAt: Long?,
    val summaryNote: String?,
    val items: List<PushInspectionItem>,
)
