package com.dortelio.imos_poc.data.net

/** 자유 질문 요청. */
data class AskRequest(
    val query: String,
)
