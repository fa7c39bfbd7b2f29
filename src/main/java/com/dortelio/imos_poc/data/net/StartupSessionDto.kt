/*
 * Describes one startup session, including its timing fields, per-step completion list, nullable
 * equipment and next step, and progress.
 */
package com.dortelio.imos_poc.data.net

data class StartupSessionDto(
    val id: String,
    val action: String,
    val state: String,
    val skipPrecheck: Boolean,
    val equipmentId: String,
    val equipment: EquipmentDto?,
    val startedAt: Long,
    val expiresAt: Long,
    val remainingMs: Long,        // ms
    val steps: List<StepStateDto>,
    val nextStep: String?,
    val progress: ProgressDto,
)
