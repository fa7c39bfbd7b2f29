package com.dortelio.imos_poc.data.net

/**
 * tagUid and equipmentId default to null, but visitVerifiedAt is always required.
 */
data class StartInspectionRequest(
    val clientInspectionId: String,
    val tagUid: String? = null,
    val equipmentId: String? = null,
    val visitVerifiedAt: Long
)
