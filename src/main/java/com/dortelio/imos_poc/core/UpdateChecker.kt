/*
 * Checks a remote JSON version descriptor at most once per ten minutes and, when it reports a
 * higher versionCode than this build, shows a dialog offering to update. maybePrompt throttles
 * through lastCheckedAt, then fetch reads the JSON on the IO dispatcher. Any failure yields null
 * and ends the check silently. A version declined with "나중에" is kept in dismissedVersion and is
 * not offered again while the process lives.
 */
package com.dortelio.imos_poc.core

import android.app.Activity
import android.app.AlertDialog
import com.dortelio.imos_poc.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 서버의 버전 메타(JSON)를 조용히 확인해, 더 높은 versionCode면 "업데이트" 버튼이 있는
 * 다이얼로그를 띄운다. 실패하면 조용히 무시하고, "나중에"를 누른 버전은 이번 실행 동안 다시 묻지 않는다.
 */
object UpdateChecker {

    private const val CHECK_INTERVAL_MS = 10 * 60 * 1000L

    private var lastCheckedAt = 0L
    private var dismissedVersion = 0

    private data class Info(val versionCode: Int, val versionName: String, val url: String)

    /**
     * 마지막 확인 후 CHECK_INTERVAL_MS가 지났을 때만 확인하고, 새 버전이면 다이얼로그를 띄운다.
     */
    suspend fun maybePrompt(activity: Activity) {
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastCheckedAt < CHECK_INTERVAL_MS) return
        /**
         * The timestamp is set before fetching, so a failed fetch also waits a full interval
         * before the next try.
         */
        lastCheckedAt = nowMs
        val info = fetch() ?: return
        /**
         * Equal or older server versions never prompt, and neither does the one last declined.
         */
        if (info.versionCode <= BuildConfig.VERSION_CODE) return
        if (info.versionCode == dismissedVersion) return

        AlertDialog.Builder(activity)
            .setTitle("새 버전이 있습니다")
            .setMessage("샘플 앱 ${info.versionName} (현재 ${BuildConfig.VERSION_NAME})\n지금 받아서 설치할까요?")
            .setPositiveButton("업데이트") { _, _ ->
                UpdateInstaller.downloadAndInstall(activity, info.url, info.versionName)
            }
            .setNegativeButton("나중에") { _, _ -> dismissedVersion = info.versionCode }
            .show()
    }

    private suspend fun fetch(): Info? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(BuildConfig.UPDATE_INFO_URL)
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            // An error status (400 or above), a parse error or a missing versionCode throws here
            // or below and is caught, which returns null.
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            Info(
                versionCode = obj.getInt("versionCode"),
                versionName = obj.optString("versionName", ""),
                url = obj.optString("url", "https://updates.example/app.apk"),
            )
        } catch (_: Throwable) {
            null
        }
    }
}
