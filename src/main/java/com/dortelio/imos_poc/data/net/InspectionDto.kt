package com.dortelio.imos_poc.data.net

/**
 * Holds one inspection as the inspection calls return it, including its items, its nullable timing
 * fields and an optional summary tally.
 */
data class InspectionDto(
    val id: String,
    val equipmentId: String,
    val equipmentName: String?,
    val inspectorName: String?,
    val status: String,
    val visitVerifiedAt: Long?,
    val startedAt: Long,
    val finishedAt: Long?,
    val summaryNote: String?,
    val source: String,
    val items: List<InspectionItemDto>,
    val summary: InspectionSummaryDto?,
)
