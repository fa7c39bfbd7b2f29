package com.dortelio.imos_poc.data.net

/**
 * items lists the users for siteId and may be empty.
 */
data class SiteUserListResponse(
    val siteId: String,
    val items: List<UserDto>
)
