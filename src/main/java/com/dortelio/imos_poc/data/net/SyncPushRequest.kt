/*
 * Bundles startup logs and inspections into one sync push payload.
 */
package com.dortelio.imos_poc.data.net

data class SyncPushRequest(
    val startupLogs: List<PushStartupLog>,
    val inspections: List<PushInspection>,
)
