/*
 * Groups ordered checklist items under an id, a name and an integer version.
 */
package com.dortelio.imos_poc.data.net

data class ChecklistTemplateDto(
    val id: String,
    val name: String,
    val version: Int,
    val items: List<ChecklistTemplateItemDto>
)
