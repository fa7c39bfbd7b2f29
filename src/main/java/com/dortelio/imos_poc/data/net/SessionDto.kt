/*
 * Immutable session record: an access token and a refresh token, each with its expiry time, plus
 * the user and their permission strings.
 */
package com.dortelio.imos_poc.data.net

data class SessionDto(
    val accessToken: String,
    val expiresAt: Long,
    val refreshToken: String,
    val refreshExpiresAt: Long,
    val user: UserDto,
    val permissions: List<String>,
    val mustChangePassword: Boolean = false
)
