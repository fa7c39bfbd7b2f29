/*
 * Holds the whole state the client gets in one response as nested DTOs: user and permissions,
 * sites, equipment, tags, prechecks, checklists and FAQ.
 */
package com.dortelio.imos_poc.data.net

/**
 * Only equipmentChecklists, startup and startupValidMs have defaults (null); checklistTemplate is
 * nullable but has no default, so it must still be passed.
 */
data class BootstrapDto(
    val serverTime: Long,
    val masterVersion: Int,
    val user: UserDto,
    val permissions: List<String>,
    val sites: List<SiteDto>,
    val equipment: List<EquipmentDto>,
    val tags: List<TagDto>,
    val prechecks: Map<String, PrecheckStageDto>,
    val checklistTemplate: ChecklistTemplateDto?,
    val equipmentChecklists: Map<String, List<ChecklistTemplateItemDto>>? = null,
    val faq: List<FaqDto>,
    val startup: StartupTimesDto? = null,
    val startupValidMs: Long? = null
)
