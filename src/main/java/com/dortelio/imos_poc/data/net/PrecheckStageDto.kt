package com.dortelio.imos_poc.data.net

/** 한 단계의 안내문과 항목 목록 */
data class PrecheckStageDto(
    val items: List<PrecheckItemDto>,
    val notice: String?,
)
