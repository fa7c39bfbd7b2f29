/*
 * Counts of pushed records grouped as accepted, duplicate or rejected.
 */
package com.dortelio.imos_poc.data.net

data class SyncSummary(
    val accepted: Int,
    val duplicate: Int,
    val rejected: Int,
)
