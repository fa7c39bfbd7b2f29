package com.dortelio.imos_poc.data.net

/**
 * tagUid and equipmentId default to null, while clientSessionId and action are required.
 */
data class StartSessionRequest(
    val clientSessionId: String,
    val action: String,
    val tagUid: String? = null,
    val equipmentId: String? = null
)
