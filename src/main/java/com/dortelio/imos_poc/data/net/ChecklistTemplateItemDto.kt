/*
 * Holds one checklist entry: an id, an integer seq, a name and a required flag, none with a
 * default.
 */
package com.dortelio.imos_poc.data.net

data class ChecklistTemplateItemDto(
    val id: String,
    val seq: Int,
    val name: String,
    val required: Boolean
)
