/*
 * Pairs the current password with the new one in one value; neither string is checked here.
 */
package com.dortelio.imos_poc.data.net

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
