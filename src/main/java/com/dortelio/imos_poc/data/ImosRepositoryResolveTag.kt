package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.TagResolveRequest
import com.dortelio.imos_poc.data.net.TagResolveResponse

/** 태그 UID를 서버에서 조회해 매칭 결과를 받는다. */
suspend fun ImosRepository.resolveTag(uid: String, expect: String): TagResolveResponse =
    api.resolveTag(TagResolveRequest(uid, expect))
