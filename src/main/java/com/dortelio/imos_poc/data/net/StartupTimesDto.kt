/*
 * Carries optional startup timing values; each field defaults to null.
 */
package com.dortelio.imos_poc.data.net

data class StartupTimesDto(
    val sessionValidMs: Long? = null,
    val restartValidMs: Long? = null,
    val precheckValidDays: Int? = null,
    val precheckValidMs: Long? = null
)
