package com.dortelio.imos_poc.data.net

/**
 * push 싱크용 항목.
 */
data class PushInspectionItem(
    val seq: Int,
    val name: String,
    val status: String,
    val note: String,
    val required: Boolean = true,
    val photoIds: List<String>,
    val savedAt: Long?,
)
