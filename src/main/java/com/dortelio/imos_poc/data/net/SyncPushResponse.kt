/*
 * Server reply to a push: timestamp, status counts, per-record results.
 */
package com.dortelio.imos_poc.data.net

data class SyncPushResponse(
    val serverTime: Long,
    val summary: SyncSummary,
    val results: SyncResults,
)
