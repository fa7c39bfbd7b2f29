/*
 * Describes one charger: only id is required, the other fields have defaults, and active defaults
 * to true.
 */
package com.dortelio.imos_poc.data.net

data class ChargerDto(
    val id: String,
    val siteId: String? = null,
    val siteName: String? = null,
    val label: String? = null,
    val compatibleModels: List<String>? = null,
    val tagUid: String? = null,
    val active: Boolean = true
)
