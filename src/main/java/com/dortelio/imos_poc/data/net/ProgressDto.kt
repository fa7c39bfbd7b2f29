package com.dortelio.imos_poc.data.net

/** 진행률 */
data class ProgressDto(
    val current: Int,
    val total: Int,
)
