/*
 * Pairs a list of startup log entries with a nullable nextBefore value.
 */
package com.dortelio.imos_poc.data.net

data class StartupLogListResponse(
    val items: List<StartupLogDto>,
    val nextBefore: Long?,
)
