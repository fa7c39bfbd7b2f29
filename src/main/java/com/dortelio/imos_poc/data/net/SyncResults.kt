/*
 * Per-record push outcomes, one list each for startup logs and inspections.
 */
package com.dortelio.imos_poc.data.net

data class SyncResults(
    val startupLogs: List<SyncItemResult>,
    val inspections: List<SyncItemResult>,
)
