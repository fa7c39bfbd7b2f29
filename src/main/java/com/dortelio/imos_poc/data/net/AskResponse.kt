/*
 * Answer result with a match flag, text, links, source and nullable match details.
 */
package com.dortelio.imos_poc.data.net

data class AskResponse(
    val matched: Boolean,
    val answer: String,
    val links: List<FaqLinkDto>,
    val matchedFaqId: String?,
    val matchedQuestion: String?,
    val source: String,
)
