/*
 * Body of the faq call: a greeting string plus its FaqDto entries.
 */
package com.dortelio.imos_poc.data.net

data class FaqResponse(
    val greeting: String,
    val items: List<FaqDto>,
)
