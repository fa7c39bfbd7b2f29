/*
 * One chat entry; fromUser marks the user's side, and links default to empty.
 */
package com.dortelio.imos_poc.model

data class ChatMessage(
    val fromUser: Boolean,
    val text: String,
    val links: List<ChatLink> = emptyList(),
)
