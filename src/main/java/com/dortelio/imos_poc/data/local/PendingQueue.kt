/*
 * Keeps two pending-sync lists, startup logs and inspections, as JSON arrays under separate keys
 * of one private SharedPreferences file. Each add reads the whole stored list, appends one entry
 * and writes the list back. Each replace overwrites the list. The counts re-read both lists on
 * every call. Reads yield an empty list when a key is absent or its JSON cannot be parsed.
 */
package com.dortelio.imos_poc.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Pending-sync queue — SharedPreferences 기반 경량 영속 저장소.
 *
 * [failedReason]이 있는 항목은 재시도 가능 항목 수([retryableCount])에서 제외됩니다.
 */
class PendingQueue(context: Context) {

    private companion object {
        const val PREFS = "imos_pending"
        const val KEY_LOGS = "startup_logs"
        const val KEY_INSPECTIONS = "inspections"
    }

    /**
     * The application context is used, so the queue does not hold on to the context it was given.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    // ── 가동 로그 ──────────────────────────────────────────────────────────

    data class PendingLog(
        val clientLogId: String,
        val equipmentId: String,
        val equipmentName: String,
        val action: String,
        val occurredAt: Long,
        val location: String?,
        /** null = 자동 재시도 대상. non-null = 실패 원인 */
        val failedReason: String? = null,
    )

    fun logs(): List<PendingLog> = read(KEY_LOGS)

    /**
     * A duplicate clientLogId is appended as a second entry, not merged. The cost grows with the
     * queue because the full list is rewritten.
     */
    fun addLog(log: PendingLog) = write(KEY_LOGS, logs() + log)

    fun replaceLogs(list: List<PendingLog>) = write(KEY_LOGS, list)

    // ── 점검 ───────────────────────────────────────────────────────────────

    data class PendingItem(
        val seq: Int,
        val name: String,
        val status: String,
        val note: String,
        val required: Boolean = true,
        /** null = 저장되지 않은 항목 */
        val savedAt: Long?,
        val photoIds: List<String> = emptyList(),
        val photoPaths: List<String> = emptyList(),
    )

    data class PendingInspection(
        val clientInspectionId: String,
        val equipmentId: String,
        val equipmentName: String,
        val visitVerifiedAt: Long?,
        val startedAt: Long,
        val finishedAt: Long?,
        val summaryNote: String?,
        val items: List<PendingItem>,
        /** null = 자동 재시도 대상. non-null = 실패 원인 */
        val failedReason: String? = null,
    )

    fun inspections(): List<PendingInspection> = read(KEY_INSPECTIONS)

    fun addInspection(item: PendingInspection) = write(KEY_INSPECTIONS, inspections() + item)

    fun replaceInspections(list: List<PendingInspection>) = write(KEY_INSPECTIONS, list)

    // ── 상태 집계 ──────────────────────────────────────────────────────────

    /** failedReason이 없는(자동 재시도 가능한) 항목 수. */
    fun retryableCount(): Int =
        logs().count { it.failedReason == null } +
            inspections().count { it.failedReason == null }

    /** 전체 항목 수 (failedReason 여부 무관). */
    fun totalCount(): Int =
        logs().size + inspections().size

    /**
     * All keys in the file are removed, so logs and inspections are emptied together.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    // ── Internal ───────────────────────────────────────────────────────────

    private inline fun <reified T> read(key: String): List<T> {
        val json = prefs.getString(key, null) ?: return emptyList()
        // The reified T keeps the element type at runtime, so Gson builds PendingLog or
        // PendingInspection objects instead of generic maps.
        val type = object : TypeToken<List<T>>() {}.type
        // Malformed JSON, or a stored JSON null, becomes an empty list instead of an exception.
        return runCatching { gson.fromJson<List<T>>(json, type) }.getOrNull() ?: emptyList()
    }

    private fun <T> write(key: String, list: List<T>) {
        // apply() updates the in-memory map at once, so a following read sees the new list. The
        // disk write finishes in the background.
        prefs.edit().putString(key, gson.toJson(list)).apply()
    }
}
