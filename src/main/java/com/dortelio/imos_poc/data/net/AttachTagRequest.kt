package com.dortelio.imos_poc.data.net

/** 충전기 태그 연결 요청. */
data class AttachTagRequest(
    val uid: String,
)
