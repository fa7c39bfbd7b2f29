/*
 * Immutable record of an item's status, note, photo id list and save time.
 */
package com.dortelio.imos_poc.data.net

data class SaveItemRequest(
    val status: String,
    val note: String,
    val photoIds: List<String>,
    val savedAt: Long
)
