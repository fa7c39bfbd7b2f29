/*
 * Holds a single refresh token string and no other field.
 */
package com.dortelio.imos_poc.data.net

data class RefreshRequest(
    val refreshToken: String
)
