package com.dortelio.imos_poc.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlin.math.abs

/**
 * (사용자,장비)별 마지막 시동 OFF 및 PRECHECK 성공 시각을 기록. 같은 부팅 안에서는 elapsedRealtime,
 * 재부팅 후에는 벽시계 기준으로 경과 시간을 계산한다.
 */
class StartupHistory(context: Context) {

    private val offPrefs =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Kept in its own file so clear() wipes only OFF records and leaves PRECHECK history intact.
     */
    private val precheckPrefs =
        context.applicationContext.getSharedPreferences(PREFS_PRECHECK, Context.MODE_PRIVATE)

    // ---- 마지막 시동 OFF ----------------------------------------------------

    /** 시동 종료 시 현재 시각을 (사용자,장비)별로 기록. */
    fun recordOff(userId: String?, equipmentId: String?) = mark(offPrefs, key("off", userId, equipmentId))

    /** 연속 시동 제한 리셋 — 기록 삭제. */
    fun clearOff(userId: String?, equipmentId: String?) {
        val k = key("off", userId, equipmentId) ?: return
        offPrefs.edit().remove("${k}$SUFFIX_WALL").remove("${k}$SUFFIX_ELAPSED")
            .remove("${k}$SUFFIX_BOOT").apply()
    }

    /** 마지막 시동 OFF 경과(ms). 기록 없으면 null. */
    fun msSinceOff(userId: String?, equipmentId: String?): Long? =
        since(offPrefs, key("off", userId, equipmentId))

    // ---- PRECHECK 마지막 성공 ----------------------------------------------

    /** PRECHECK 성공 시각 기록. */
    fun recordPrecheck(userId: String?, equipmentId: String?, action: String) =
        mark(precheckPrefs, key("pc_$action", userId, equipmentId))

    /** 마지막 PRECHECK 성공 경과(ms). 기록 없으면 null. */
    fun msSincePrecheck(userId: String?, equipmentId: String?, action: String): Long? =
        since(precheckPrefs, key("pc_$action", userId, equipmentId))

    /** 시동 OFF 기록 전체 삭제. */
    fun clear() { offPrefs.edit().clear().apply() }

    private fun mark(prefs: SharedPreferences, key: String?) {
        key ?: return
        // All three values are written together because since() reads them as one record.
        prefs.edit()
            .putLong("$key$SUFFIX_WALL", System.currentTimeMillis())
            .putLong("$key$SUFFIX_ELAPSED", SystemClock.elapsedRealtime())
            .putLong("$key$SUFFIX_BOOT", bootMark())
            .apply()
    }

    private fun since(prefs: SharedPreferences, key: String?): Long? {
        key ?: return null
        val wall = prefs.getLong("$key$SUFFIX_WALL", 0L)
        // 0 means nothing was recorded, so no elapsed time is reported.
        if (wall == 0L) return null
        val elapsed = prefs.getLong("$key$SUFFIX_ELAPSED", 0L)
        // Example: wall 1,000,000 ms with uptime 400,000 gives boot mark 600,000. After a reboot,
        // uptime restarts, so the mark moves far beyond 10 s and the wall-clock difference is
        // used.
        val bootAt = prefs.getLong("$key$SUFFIX_BOOT", 0L)
        // 재부팅(부트 마크 불일치) 감지 시 안정적인 벽시계로 폴백 → 음수/노이즈 방지.
        return if (abs(bootMark() - bootAt) > BOOT_TOLERANCE_MS) {
            (System.currentTimeMillis() - wall).coerceAtLeast(0L)
        } else {
            (SystemClock.elapsedRealtime() - elapsed).coerceAtLeast(0L)
        }
    }

    /** 부팅 시각(epoch ms) 근사 — 재부팅 시 elapsedRealtime 리셋 감지용. */
    private fun bootMark(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /**
     * A null or blank id gives no key, so recording is skipped and lookups return null.
     */
    private fun key(prefix: String, userId: String?, equipmentId: String?): String? {
        if (userId.isNullOrBlank() || equipmentId.isNullOrBlank()) return null
        return "${prefix}_${userId}_$equipmentId"
    }

    private companion object {
        const val PREFS = "imos_startup_history"
        const val PREFS_PRECHECK = "imos_precheck_history"
        const val SUFFIX_WALL = "_wall"
        const val SUFFIX_ELAPSED = "_elapsed"
        const val SUFFIX_BOOT = "_boot"
        /**
         * A wall-clock change larger than this also counts as a reboot, because it shifts the boot
         * mark.
         */
        const val BOOT_TOLERANCE_MS = 10_000L
    }
}
