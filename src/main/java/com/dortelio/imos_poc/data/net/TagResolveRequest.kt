/*
 * Carries a tag uid to resolve, plus an optional expect value.
 */
package com.dortelio.imos_poc.data.net

data class TagResolveRequest(
    val uid: String,
    val expect: String?,
)
