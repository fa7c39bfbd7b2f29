package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.ChangePasswordRequest

/** Change the current user's password and store the session the server
 *  returns. Returns silently on success. */
suspend fun ImosRepository.changePassword(currentPassword: String, newPassword: String): Unit = call {
    val dto = ImosRepository.api.changePassword(ChangePasswordRequest(currentPassword, newPassword))
    // The session is stored before the refresh, so a failed refresh cannot undo a completed
    // password change.
    ImosRepository.session.save(dto)
    // Best-effort refresh of master data; a failure here is ignored.
    runCatching { ImosRepository.refreshMaster() }
}
