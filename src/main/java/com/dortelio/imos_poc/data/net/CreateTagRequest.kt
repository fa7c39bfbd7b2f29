package com.dortelio.imos_poc.data.net

/** 태그 등록 요청. */
data class CreateTagRequest(
    val uid: String,
    val kind: String,
    val label: String? = null,
)
