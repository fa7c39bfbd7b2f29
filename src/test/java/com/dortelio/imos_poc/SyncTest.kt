/*
 * Tests how queued records move from ImosRepository.pending to the backend stub through
 * SyncManager. A sync runs on a header tap, automatically when the network comes back or the
 * server is marked reachable, and when the work log opens. Each outcome counts sent, rejected and
 * remaining records; rejected records stay queued with the server's reason, and a network failure
 * leaves records as they were and marks the app offline. Inspection photos are uploaded before the
 * record is pushed, and uploaded files are deleted even when the record is then rejected.
 */
package com.dortelio.imos_poc

import android.net.ConnectivityManager
import android.widget.LinearLayout
import android.widget.TextView
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.SyncManager
import com.dortelio.imos_poc.data.local.PendingQueue.PendingInspection
import com.dortelio.imos_poc.data.local.PendingQueue.PendingItem
import com.dortelio.imos_poc.data.local.PendingQueue.PendingLog
import com.dortelio.imos_poc.ui.WorkLogFragment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.BackendStub

class SyncTest : AppTest() {
    private val backend get() = BackendStub.backend!!
    /**
     * Fixed once per test instance, so the timestamps of all queued records are relative to a
     * single moment.
     */
    private val now = System.currentTimeMillis()

    /**
     * Queues a startup ON log for the given equipment, timed `ago` ms before now; a non-null
     * `failed` marks it as an earlier rejection.
     */
    private fun queueLog(id: String, equipmentId: String = "EQ-101", ago: Long = 60_000, failed: String? = null) =
        ImosRepository.pending.addLog(PendingLog(id, equipmentId, "장비 $equipmentId", "ON", now - ago, "1층", failed))

    private fun serverHas(clientLogId: String) = backend.s.startupLogs.any { it.clientLogId == clientLogId }

    /** The device's link changes as Android reports it: capabilities, then the default-network callback. */
    private fun networkChanges(up: Boolean) {
        setNetwork(up)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Both onAvailable and onLost receive the active network, so `!!` needs one to exist even
        // after setNetwork(false).
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!) }
        idle()
    }

    @Test
    fun headerTapSendsPendingRecordsAndShowsOnlineState() {
        login("worker", "worker123")
        queueLog("c-1")
        activity.refreshOnlineState()
        assertEquals("● 전송 대기 1", text(R.id.headerOnline))

        click(R.id.headerOnline)
        waitUntil("sent toast") { ShadowToast.getTextOfLatestToast() == "대기 기록 1건을 전송했습니다" }
        assertEquals("● 온라인", text(R.id.headerOnline))
        assertTrue(serverHas("c-1"))
        assertTrue(ImosRepository.pending.logs().isEmpty())

        click(R.id.headerOnline)
        waitUntil("nothing toast") { ShadowToast.getTextOfLatestToast() == "전송할 기록이 없습니다" }
    }

    @Test
    fun offlineIndicatorAndAutomaticSyncWhenBackOnline() {
        login("worker", "worker123")
        networkChanges(false)
        assertEquals("● 오프라인", text(R.id.headerOnline))
        assertTrue(view(R.id.offlineBanner).isShown)
        click(R.id.headerOnline)
        assertEquals("오프라인 상태입니다", ShadowToast.getTextOfLatestToast())

        queueLog("c-off")
        networkChanges(true)
        waitUntil("automatic sync") { serverHas("c-off") }
        waitUntil("sent toast") { ShadowToast.getTextOfLatestToast() == "대기 기록 1건을 전송했습니다" }
        assertEquals("● 온라인", text(R.id.headerOnline))
        assertFalse(view(R.id.offlineBanner).isShown)

        // A server that stops answering turns the indicator offline, and the record stays queued.
        queueLog("c-down")
        BackendStub.stop()
        click(R.id.headerOnline)
        waitUntil("offline after failure") { text(R.id.headerOnline) == "● 오프라인" }
        assertEquals(listOf("c-down"), ImosRepository.pending.logs().map { it.clientLogId })
    }

    @Test
    fun syncOutcomesAcceptedDuplicateRejectedAndNetworkFailure() {
        login("worker", "worker123")
        queueLog("c-ok")
        queueLog("seed-log-1")                       // already on the server
        queueLog("c-other-site", equipmentId = "EQ-201")
        queueLog("c-old-failure", failed = "이전 거부")    // not sent again automatically

        val out = runBlocking { SyncManager.sync() }
        // Worked case: c-ok is accepted and seed-log-1 also counts as sent because the server
        // already has it, so sent = 2. c-other-site is rejected for its site, so rejected = 1.
        // c-old-failure is neither sent nor counted, so remaining = 0 even though two failed
        // records are still queued.
        assertEquals(SyncManager.Outcome(sent = 2, rejected = 1, remaining = 0), out)
        assertTrue(serverHas("c-ok"))
        assertFalse(serverHas("c-old-failure"))
        assertEquals(listOf("c-other-site" to "다른 현장의 장비입니다.", "c-old-failure" to "이전 거부"),
            ImosRepository.pending.logs().map { it.clientLogId to it.failedReason })

        queueLog("c-later")
        BackendStub.stop()
        // On a network failure nothing is sent or rejected, the new record counts as remaining
        // with no failure reason, and the app is marked offline.
        assertEquals(SyncManager.Outcome(0, 0, 1), runBlocking { SyncManager.sync() })
        assertEquals(null, ImosRepository.pending.logs().last().failedReason)
        assertFalse(ImosRepository.connectivity.isOnline())
    }

    /**
     * Builds one pending EQ-101 inspection with a single item whose status, note and photo files
     * vary from case to case.
     */
    private fun insp(id: String, status: String, note: String, paths: List<String>) = PendingInspection(id, "EQ-101", "습식청소기 1호",
        now - 600_000, now - 500_000, now - 60_000, null,
        listOf(PendingItem(1, "외관", status, note, true, now - 100_000, photoPaths = paths)))

    @Test
    fun inspectionPhotosUploadBeforePushAndRejectedOnesKeepTheirIds() {
        login("worker", "worker123")
        val photo = File(app.cacheDir, "p1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val photo2 = File(app.cacheDir, "p2.jpg").apply { writeBytes(byteArrayOf(4, 5)) }
        // The second path names a file that is never created; only the existing photo of this
        // inspection is uploaded, which makes two photos in total with p2.
        ImosRepository.pending.addInspection(insp("i-ok", "NORMAL", "", listOf(photo.path, File(app.cacheDir, "gone.jpg").path)))
        // A MAINTENANCE item with an empty note is what the stub rejects.
        ImosRepository.pending.addInspection(insp("i-bad", "MAINTENANCE", "", listOf(photo2.path)))

        val out = runBlocking { SyncManager.sync() }
        assertEquals(SyncManager.Outcome(sent = 1, rejected = 1, remaining = 0), out)
        assertEquals(2, backend.photos.size)
        assertTrue(backend.inspections.containsKey("i-ok"))
        assertFalse(photo.exists() || photo2.exists())
        val left = ImosRepository.pending.inspections().single()
        assertEquals("i-bad", left.clientInspectionId)
        assertEquals("정비필요/부품교체 항목은 사유를 적어야 합니다.", left.failedReason)
        assertEquals(1, left.items[0].photoIds.size)
        assertTrue(left.items[0].photoIds[0] in backend.photos)
        // The rejected inspection now holds its uploaded photo by server id instead of by path.
        assertTrue(left.items[0].photoPaths.isEmpty())
    }

    @Test
    fun photosStayOnDiskWhenALaterUploadFailsOnTheNetworkAndGoOnTheNextSync() {
        login("worker", "worker123")
        val photo = File(app.cacheDir, "p1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A read error while sending counts as a network failure, as a dropped link does.
        val unreadable = File(app.cacheDir, "p2.jpg").apply { mkdirs() }
        ImosRepository.pending.addInspection(insp("i-net", "NORMAL", "", listOf(photo.path, unreadable.path)))

        // The read failure leaves the inspection queued with both paths, and the first, readable
        // photo is not deleted.
        assertEquals(SyncManager.Outcome(0, 0, 1), runBlocking { SyncManager.sync() })
        assertTrue(photo.exists())
        assertEquals(listOf(photo.path, unreadable.path), ImosRepository.pending.inspections().single().items[0].photoPaths)

        // With the directory removed, only the readable photo remains for the retry, which is
        // triggered without calling sync here.
        unreadable.delete()
        ImosRepository.connectivity.markServerReachable()   // the app syncs again by itself
        waitUntil("retry sent") { ImosRepository.pending.inspections().isEmpty() }
        assertTrue("i-net" in backend.inspections)
        assertFalse(photo.exists())
    }

    private fun openWorkLog(): WorkLogFragment {
        val cards = view(R.id.homeCards) as LinearLayout
        (0 until cards.childCount).map { cards.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.cardTitle).text == "작업 로그" }.performClick()
        return waitScreen()
    }

    private fun logRows(): List<String> {
        val list = view(R.id.logList) as LinearLayout
        // A row with a status view reads as status plus action; any other row is a plain text row,
        // such as the offline notice.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.logStatus)?.let { "${it.text} ${row.findViewById<TextView>(R.id.logAction).text}" }
                ?: (row as TextView).text.toString()
        }
    }

    @Test
    fun workLogSyncsFirstThenListsQueueAndServerLogsNewestFirst() {
        login("worker", "worker123")
        queueLog("c-wl", ago = 600_000)
        queueLog("c-failed", equipmentId = "EQ-201", ago = 60_000, failed = "다른 현장의 장비입니다.")
        openWorkLog()
        // Opening the work log syncs first: c-wl ends up on the server, and the failed record is
        // listed above the server logs, which run newest first.
        waitUntil("rows") { logRows().isNotEmpty() }
        assertEquals(listOf(
            "전송 실패 시동 ON · 장비 EQ-201",
            "전송됨 시동 ON · 습식청소기 1호",
            "전송됨 시동 OFF · 습식청소기 1호",
            "전송됨 시동 ON · 습식청소기 1호",
        ), logRows())
        assertTrue(serverHas("c-wl"))
        val failedMeta = (view(R.id.logList) as LinearLayout).getChildAt(0).findViewById<TextView>(R.id.logMeta).text
        // The failed row's meta text ends with the stored failure reason on its own line.
        assertTrue(failedMeta.endsWith("\n다른 현장의 장비입니다."))
    }

    @Test
    fun workLogWithoutServerShowsQueuedRowsUnderOfflineNotice() {
        login("worker", "worker123")
        queueLog("c-wait")
        BackendStub.stop()
        openWorkLog()
        waitUntil("rows") { logRows().isNotEmpty() }
        assertEquals(listOf("오프라인 — 아래는 단말에 남아 있는 기록입니다", "전송 대기 시동 ON · 장비 EQ-101"), logRows())
    }
}
