package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.FaqDto

/** FAQ 목록 — 로컬 마스터를 거치지 않고 서버에서 직접 받는다. */
suspend fun ImosRepository.faq(): List<FaqDto> = api.faq().items
