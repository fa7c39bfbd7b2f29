/*
 * Downloads an update APK through the system DownloadManager and hands it to the package
 * installer, falling back to a browser prompt whenever a step cannot go on. Callers start with
 * downloadAndInstall, and resumePending is meant to run when the activity comes back, for example
 * from the settings screen. State that must outlive the screen sits in one SharedPreferences file:
 * the pending URL and version while the install grant is being given, then the download id and
 * file path while a download runs. showProgress polls that download every POLL_MS on the main
 * looper, and success, failure and cancel each clear the download record.
 */
package com.dortelio.imos_poc.core

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File

/**
 * 사내 배포 APK를 다운로드해 앱 안에서 설치한다.
 *
 *  - 첫 한 번만 "이 출처 허용" 설정에 들어가고, 돌아오면 resumePending()이 알아채고
 *    곧장 다운로드를 이어간다.
 *  - 다운로드는 DownloadManager로 백그라운드 실행 → 진행률을 다이얼로그로 표시.
 *  - 완료되면 VIEW intent로 설치 화면으로 한 번만 넘어간다.
 *
 * 설정 화면을 열 수 없거나 DownloadManager 자체가 실패하는 환경에서도
 * 마지막엔 브라우저 fallback을 띄워 사용자가 수동 다운로드를 할 수 있게 한다.
 */
object UpdateInstaller {

    /**
     * These name entries in the PREFS file; the pending pair and the download pair are each
     * written and removed together by the methods below.
     */
    private const val TAG = "ImosUpdate"
    private const val PREFS = "imos_update"
    private const val KEY_PENDING_URL = "pending_url"
    private const val KEY_PENDING_VERSION = "pending_version"
    private const val KEY_DOWNLOAD_ID = "download_id"
    private const val KEY_FILE = "file"

    private const val MIME_APK = "application/vnd.android.package-archive"
    /**
     * Polling interval in milliseconds for the progress dialog; the first check also waits this
     * long after the dialog is shown.
     */
    private const val POLL_MS = 600L

    /** 다운로드 + 설치까지 진행. 설치 권한이 없으면 권한 안내 후 권한 받고 돌아왔을 때
     *  resumePending()에서 재개한다. */
    fun downloadAndInstall(activity: Activity, url: String, versionName: String) {
        // Before Android O canInstall is always true, so this branch only runs on O and later when
        // this app lacks the install grant.
        if (!canInstall(activity)) {
            requestInstallPermission(activity, url, versionName)
            return
        }
        startDownload(activity, url, versionName)
    }

    /** 이전에 권한 받으러 나갔다가 돌아왔거나,
     *  다운로드가 끝나서 다시 진입한 경우를 모두 알아서 처리한다.
     *  새로 알림 다이얼로그를 또 띄우지 않음. */
    fun resumePending(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // 1) 권한 받으러 나갔다가 돌아온 케이스 → 다시 다운로드 이어서
        val pendingUrl = prefs.getString(KEY_PENDING_URL, null)
        // If the grant is still missing, the pending pair is kept and control falls through to the
        // download check, so the request can resume on a later call.
        if (pendingUrl != null && canInstall(activity)) {
            // A missing version becomes an empty string, which only changes the file name and the
            // notification title.
            val pendingVersion = prefs.getString(KEY_PENDING_VERSION, "") ?: ""
            // The pending pair is removed before the download starts so that a second
            // resumePending call does not enqueue the same URL again.
            prefs.edit()
                .remove(KEY_PENDING_URL)
                .remove(KEY_PENDING_VERSION)
                .apply()
            startDownload(activity, pendingUrl, pendingVersion)
            return
        }

        // 2) 다운로드 도중 백그라운드로 가서 끝났을 수 있는 케이스 → SUCCESSFUL이면 설치 intent
        val downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        // -1 is the default when no download is recorded.
        if (downloadId < 0) return
        val dm = downloadManager(activity) ?: return
        // Any status short of SUCCESSFUL, including -1 from a failed query, returns here with the
        // record kept, so a later call can check again.
        val status = statusOf(dm, downloadId)
        if (status != DownloadManager.STATUS_SUCCESSFUL) return
        val filePath = prefs.getString(KEY_FILE, null)
        val file = filePath?.let { File(it) }
        // The record is cleared before launching so that a later resume does not open the
        // installer again for the same file.
        clearDownload(activity)
        if (file != null && file.exists()) launchInstaller(activity, file)
    }

    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.packageManager.canRequestPackageInstalls()

    private fun requestInstallPermission(activity: Activity, url: String, versionName: String) {
        // The URL and version are saved first because the user leaves for settings; resumePending
        // picks them up once the grant is on.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PENDING_URL, url)
            .putString(KEY_PENDING_VERSION, versionName)
            .apply()
        AlertDialog.Builder(activity)
            .setTitle("설치 권한이 필요합니다")
            .setMessage(
                "스토어가 아닌 사내 배포라, 이 앱이 업데이트를 설치하도록 한 번 허용해 주세요.\n" +
                "설정에서 '이 출처 허용' 을 켜고 돌아오시면 이어서 받습니다."
            )
            .setPositiveButton("설정 열기") { _, _ ->
                try {
                    // ACTION_MANAGE_UNKNOWN_APP_SOURCES with a package: URI opens the settings
                    // page for this app's own install grant.
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                } catch (t: Throwable) {
                    // fallbackToBrowser also clears the pending pair, so returning from the
                    // browser does not restart the download.
                    fallbackToBrowser(activity, url, "설정 화면을 열 수 없습니다")
                }
            }
            .setNegativeButton("나중에") { _, _ -> clearPending(activity) }
            .show()
    }

    private fun startDownload(activity: Activity, url: String, versionName: String) {
        val dm = downloadManager(activity) ?: run {
            fallbackToBrowser(activity, url, "다운로드 관리자를 쓸 수 없습니다")
            return
        }

        val name = "cleancare-$versionName.apk"
        val extDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: run {
            fallbackToBrowser(activity, url, "저장 공간을 쓸 수 없습니다")
            return
        }
        // Canonicalizing resolves any slash in versionName, and the download goes on only if the
        // file lands directly in extDir; a version like 1/2 would give extDir/cleancare-1 as
        // parent and go to the browser instead.
        if (File(extDir, name).canonicalFile.parentFile != extDir.canonicalFile) {
            fallbackToBrowser(activity, url, "저장 경로가 올바르지 않습니다")
            return
        }
        // 이전 다운로드 잔해 청소
        extDir.listFiles()?.forEach { if (it.name.endsWith(".apk")) it.delete() }

        // Every .apk in this directory was deleted just above, so old versions do not pile up. The
        // Request constructor, which rejects URIs that are not http or https, and enqueue both sit
        // inside this try.
        val downloadId = try {
            dm.enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setTitle("크린케어 $versionName")
                    .setDescription("업데이트를 내려받는 중입니다")
                    .setMimeType(MIME_APK)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(
                        activity, Environment.DIRECTORY_DOWNLOADS, name
                    )
            )
        } catch (t: Throwable) {
            Log.w(TAG, "다운로드 시작 실패 — 브라우저로 대체", t)
            fallbackToBrowser(activity, url, "다운로드를 시작하지 못했습니다")
            return
        }

        // The id and absolute path let resumePending find and install the file if the screen is
        // left before the poll sees completion.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putString(KEY_FILE, File(extDir, name).absolutePath)
            .apply()

        showProgress(activity, dm, downloadId, url, File(extDir, name))
    }

    /** 다운로드 진행 중 다이얼로그에서 폴링. 완료/실패 시 설치 intent 또는 fallback. */
    private fun showProgress(
        activity: Activity,
        dm: DownloadManager,
        id: Long,
        url: String,
        file: File
    ) {
        // 16dp in pixels; at density 2.0 pad is 32, giving 48px side padding and 16px above the
        // label.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val progressBar = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal
        ).apply {
            // Stays indeterminate until a poll reports a positive total; max 100 matches the
            // percentage later written to progress.
            isIndeterminate = true
            max = 100
        }
        val pctLabel = TextView(activity).apply {
            text = "연결 중…"
            gravity = Gravity.CENTER
            setPadding(0, pad / 2, 0, 0)
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad + pad / 2, pad, pad + pad / 2, 0)
            addView(progressBar)
            addView(pctLabel)
        }
        // Not cancelable, so it closes only through its button or the poll's own dismiss, and the
        // poll stops as soon as the dialog is no longer showing.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("업데이트 받는 중")
            .setView(column)
            .setCancelable(false)
            .setNegativeButton("취소") { _, _ ->
                // 진행 중인 다운로드를 제거하고 기록 정리
                try { dm.remove(id) } catch (e: Throwable) {}
                // Removing the record keeps resumePending from installing a download the user
                // cancelled.
                clearDownload(activity)
            }
            .create()
        dialog.show()

        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                // Returning without reposting ends the polling loop.
                if (activity.isFinishing || activity.isDestroyed) return
                if (!dialog.isShowing) return
                val info = query(dm, id)
                // A failed or empty query counts as transient and is retried at the same interval.
                if (info == null) {
                    handler.postDelayed(this, POLL_MS)
                    return
                }
                val (status, downloaded, total) = info
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        dialog.dismiss()
                        clearDownload(activity)
                        if (file.exists()) launchInstaller(activity, file)
                        else fallbackToBrowser(activity, url, "받은 파일을 찾을 수 없습니다")
                        return
                    }
                    DownloadManager.STATUS_FAILED -> {
                        dialog.dismiss()
                        clearDownload(activity)
                        fallbackToBrowser(activity, url, "다운로드에 실패했습니다")
                        return
                    }
                    else -> {
                        // A total of zero or less means the size is not known yet, so only a text
                        // status is shown.
                        if (total > 0) {
                            // The multiply happens in Long before dividing: 3,145,728 of
                            // 12,582,912 bytes gives 314,572,800 / 12,582,912 = 25, shown as "25%
                            // (3.0 / 12.0 MB)".
                            val pct = (downloaded * 100 / total).toInt()
                            progressBar.isIndeterminate = false
                            progressBar.progress = pct
                            pctLabel.text = "$pct%  (${mb(downloaded)} / ${mb(total)} MB)"
                        } else {
                            pctLabel.text =
                                if (status == DownloadManager.STATUS_PAUSED) "일시 중지됨"
                                else "받는 중…"
                        }
                    }
                }
                handler.postDelayed(this, POLL_MS)
            }
        }
        handler.postDelayed(tick, POLL_MS)
    }

    private fun launchInstaller(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK lets this start from any Context, not only an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                setDataAndType(uri, MIME_APK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                setDataAndType(Uri.fromFile(file), MIME_APK)
            }
        }
        try { context.startActivity(intent) }
        catch (t: Throwable) {
            Log.w(TAG, "설치 화면을 열지 못했습니다", t)
        }
    }

    /**
     * Clearing the pending pair here means that no path ending in the browser prompt leaves a
     * permission request for resumePending to resume.
     */
    private fun fallbackToBrowser(activity: Activity, url: String, reason: String) {
        clearPending(activity)
        AlertDialog.Builder(activity)
            .setTitle("브라우저로 받습니다")
            .setMessage("$reason.\n브라우저에서 내려받은 뒤, 알림을 눌러 설치해 주세요.")
            .setPositiveButton("브라우저 열기") { _, _ ->
                try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (e: Throwable) {}
            }
            .setNegativeButton("닫기", null)
            .show()
    }

    private fun downloadManager(context: Context): DownloadManager? =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager

    /**
     * -1 is returned when the query yields nothing; no DownloadManager status constant equals it.
     */
    private fun statusOf(dm: DownloadManager, id: Long): Int =
        query(dm, id)?.first ?: -1

    /** 한 번의 호출로 status + 진행률을 함께 묶어 반환. DownloadManager.Query 한 번에 다 끝낸다. */
    private fun query(dm: DownloadManager, id: Long): Triple<Int, Long, Long>? {
        // Query errors are logged and turned into null so callers retry or give up instead of
        // crashing.
        val cursor = try { dm.query(DownloadManager.Query().setFilterById(id)) }
            catch (e: Exception) { Log.w(TAG, "다운로드 상태 조회 실패", e); return null }
        try {
            // use closes the cursor even on the early return; a null cursor or no matching row
            // leads to null. The Triple holds status, bytes so far and total bytes, in that order.
            cursor?.use {
                if (it.moveToFirst()) {
                    val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    return Triple(status, downloaded, total)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "다운로드 상태 조회 실패", e)
        }
        return null
    }

    /**
     * Megabytes of 1024 × 1024 bytes with one decimal: 3,145,728 bytes gives 3.0. format uses the
     * default locale, so the decimal mark may be a comma.
     */
    private fun mb(bytes: Long): String = "%.1f".format(bytes.toDouble() / 1024 / 1024)

    private fun clearDownload(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_FILE)
            .apply()
    }

    private fun clearPending(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_PENDING_URL)
            .remove(KEY_PENDING_VERSION)
            .apply()
    }
}
