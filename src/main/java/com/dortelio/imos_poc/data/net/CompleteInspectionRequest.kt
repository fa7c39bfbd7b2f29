package com.dortelio.imos_poc.data.net

/** 점검 종료 요청. */
data class CompleteInspectionRequest(
    val finishedAt: Long,
    val summaryNote: String?,
)
