package com.dortelio.imos_poc.data.net

/** 점검 항목 */
data class PrecheckItemDto(
    val id: String,
    val seq: Int,
    val text: String,
)
