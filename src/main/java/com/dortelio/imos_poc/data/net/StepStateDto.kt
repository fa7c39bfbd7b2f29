/*
 * Records whether one step is done, with a nullable doneAt value.
 */
package com.dortelio.imos_poc.data.net

data class StepStateDto(
    val step: String,
    val done: Boolean,
    val doneAt: Long?,
)
