package com.dortelio.imos_poc.data.net

/** 기동 완료 응답. */
data class CompleteStartupResponse(
    val log: StartupLogDto,
    val session: StartupSessionDto,
    val duplicate: Boolean,
)
