package com.dortelio.imos_poc.data.net

/**
 * Per-record push outcome. Any status other than accepted or duplicate, including an unknown one,
 * makes isStored false.
 */
data class SyncItemResult(
    val status: String,                 // accepted | duplicate | rejected
    val id: String?,
    val clientLogId: String?,
    val clientInspectionId: String?,
    val error: ApiErrorBody?,
) {
    /** Echoed client/idempotency key, whichever kind of record this was. */
    val clientKey: String? get() = clientLogId ?: clientInspectionId

    /** "duplicate" is idempotent success: the server already has this record. */
    val isStored: Boolean get() = status == "accepted" || status == "duplicate"
}
