package com.dortelio.imos_poc.data.net

/** 설비. */
data class EquipmentDto(
    val id: String,
    val siteId: String,
    val siteName: String? = null,
    val name: String,
    val model: String? = null,
    val serial: String? = null,
    val type: String? = null,
    val vendor: String? = null,
    val location: String? = null,
) {
    /** 화면에 한 줄로 보여줄 위치 표기(현장명 · 위치). */
    fun locationLabel(): String =
        listOfNotNull(siteName, location).joinToString(" · ")
}
