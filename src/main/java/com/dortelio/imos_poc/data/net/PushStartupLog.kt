/*
 * Immutable record of an action on an equipment item, with its time and a location that may be
 * null.
 */
package com.dortelio.imos_poc.data.net

data class PushStartupLog(
    val clientLogId: String,
    val equipmentId: String,
    val action: String,
    val occurredAt: Long,
    val location: String?
)
