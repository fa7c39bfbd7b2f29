/*
 * Names one step; tag UID and confirmed item IDs default to null.
 */
package com.dortelio.imos_poc.data.net

data class StepRequest(
    val step: String,
    val tagUid: String? = null,
    val confirmedItemIds: List<String>? = null
)
