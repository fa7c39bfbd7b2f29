/*
 * Holds one startup log entry; equipment name, user name and location may be null.
 */
package com.dortelio.imos_poc.data.net

data class StartupLogDto(
    val id: String,
    val equipmentId: String,
    val equipmentName: String?,   // ✅ tên thiết bị
    val userName: String?,        // ✅ tên user
    val action: String,
    val occurredAt: Long,
    val location: String?,
    val source: String,
)
