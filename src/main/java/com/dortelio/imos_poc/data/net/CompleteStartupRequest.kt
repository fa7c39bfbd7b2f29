package com.dortelio.imos_poc.data.net

/** 기동 완료 요청. */
data class CompleteStartupRequest(
    val clientLogId: String,
    val occurredAt: Long,
    val location: String?,
)
