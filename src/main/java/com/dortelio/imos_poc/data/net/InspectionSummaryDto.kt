package com.dortelio.imos_poc.data.net

/**
 * Item counts for an inspection: a total and per-outcome tallies.
 */
data class InspectionSummaryDto(
    val total: Int,
    val normal: Int,
    val maintenance: Int,
    val replace: Int,
    val unchecked: Int,
)
