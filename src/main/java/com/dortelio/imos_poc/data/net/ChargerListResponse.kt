/*
 * Wraps the chargers in a single items list, which may be empty.
 */
package com.dortelio.imos_poc.data.net

data class ChargerListResponse(
    val items: List<ChargerDto>
)
