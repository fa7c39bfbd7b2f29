/*
 * Carries one labelled link: its display label, target URL and kind.
 */
package com.dortelio.imos_poc.data.net

data class FaqLinkDto(
    val label: String,
    val url: String,
    val kind: String,
)
