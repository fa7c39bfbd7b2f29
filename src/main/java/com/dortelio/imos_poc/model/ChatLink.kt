/*
 * Builds one display link from a FAQ DTO, turning its kind string into a LinkKind.
 */
package com.dortelio.imos_poc.model

import com.dortelio.imos_poc.data.net.FaqLinkDto

/** LinkKind 에 아이콘을 붙인 1개 참고 링크. */
data class ChatLink(
    val label: String,
    val url: String,
    val kind: LinkKind,
) {
    companion object {
        /**
         * Unrecognised or null kind strings become PAGE.
         */
        fun from(dto: FaqLinkDto) = ChatLink(
            label = dto.label,
            url = dto.url,
            kind = LinkKind.fromWire(dto.kind),
        )
    }
}
