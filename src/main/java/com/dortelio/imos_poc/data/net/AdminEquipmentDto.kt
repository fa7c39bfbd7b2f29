package com.dortelio.imos_poc.data.net

/**
 * 장비 관리 목록 응답 항목.
 */
data class AdminEquipmentDto(
    val id: String,
    // 장비의 사이트 (없을 수 있음).
    val siteId: String? = null,
    val siteName: String? = null,
    val name: String,
    val model: String? = null,
    val serial: String? = null,
    val location: String? = null,
    val active: Boolean = true,
    val tags: List<TagDto> = emptyList(),
) {
    /** 특정 종류의 활성 태그(없으면 null). */
    fun tagOf(kind: String): TagDto? = tags.firstOrNull { it.kind == kind && it.active }
}
