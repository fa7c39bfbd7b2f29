package com.dortelio.imos_poc.data.net

/**
 * companyName is optional and defaults to null when not given.
 */
data class SiteDto(
    val id: String,
    val name: String,
    val companyName: String? = null
)
