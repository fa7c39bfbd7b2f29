/*
 * Resolved tag with its equipment, which may be null when absent.
 */
package com.dortelio.imos_poc.data.net

data class TagResolveResponse(
    val tag: TagDto,
    val equipment: EquipmentDto?,
)
