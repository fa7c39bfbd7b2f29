package com.dortelio.imos_poc.data.net

/** 사진 메타 */
data class PhotoDto(
    val id: String,
    val url: String,
)
