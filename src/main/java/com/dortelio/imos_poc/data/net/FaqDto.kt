/*
 * Carries one FAQ entry: its question, answer, sequence number and links.
 */
package com.dortelio.imos_poc.data.net

data class FaqDto(
    val id: String,
    val seq: Int,
    val question: String,
    val answer: String,
    val links: List<FaqLinkDto>,
)
