package com.dortelio.imos_poc.data

import android.util.Log

import com.dortelio.imos_poc.data.local.PendingQueue
import com.dortelio.imos_poc.data.net.ApiClient
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.PushInspection
import com.dortelio.imos_poc.data.net.PushInspectionItem
import com.dortelio.imos_poc.data.net.PushStartupLog
import com.dortelio.imos_poc.data.net.SyncItemResult
import com.dortelio.imos_poc.data.net.SyncPushRequest

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 대기 큐 동기화. [ImosRepository.pending]에 쌓인 항목을 서버로 보낸다.
 *
 * 결과별 처리:
 * - 저장됨 → 큐에서 제거
 * - 거부됨 → 큐에 남기되 failedReason을 기록
 * - 실패(네트워크 등) → 큐를 그대로 유지하고 다음 기회에 재시도
 */
object SyncManager {

    private const val TAG = "ImosSync"

    /** 겹친 실행 방지. Taken with compareAndSet, so two syncs starting together can't both run. */
    private val running = AtomicBoolean(false)

    data class Outcome(val sent: Int, val rejected: Int, val remaining: Int) {
        /**
         * `remaining` alone does not count, so an attempt that only left items queued reports
         * false.
         */
        val didSomething get() = sent > 0 || rejected > 0
    }

    suspend fun sync(): Outcome = withContext(Dispatchers.IO) {
        val repo = ImosRepository
        if (!repo.isLoggedIn || !repo.connectivity.isOnline() || !running.compareAndSet(false, true)) {
            return@withContext Outcome(0, 0, repo.pending.retryableCount())
        }
        // Uploaded photo files leave the disk only once the server has answered the push.
        val uploaded = mutableListOf<File>()
        try {
            // 이미 거부된 항목(failedReason 있음)은 자동으로 다시 보내지 않는다.
            val logs = repo.pending.logs().filter { it.failedReason == null }
            var inspections = repo.pending.inspections().filter { it.failedReason == null }
            if (logs.isEmpty() && inspections.isEmpty()) {
                return@withContext Outcome(0, 0, 0)
            }

            // ① 항목의 사진을 먼저 업로드해 ID를 받는다. 네트워크 실패면 큐를 유지하고 다음 기회에 재시도.
            inspections = inspections.map { uploadPhotos(it, uploaded) }

            // ② 한 번에 전송
            val response = ApiClient.api.push(
                SyncPushRequest(
                    startupLogs = logs.map {
                        PushStartupLog(
                            clientLogId = it.clientLogId,
                            equipmentId = it.equipmentId,
                            action = it.action,
                            occurredAt = it.occurredAt,
                            location = it.location
                        )
                    },
                    inspections = inspections.map { insp ->
                        PushInspection(
                            clientInspectionId = insp.clientInspectionId,
                            equipmentId = insp.equipmentId,
                            visitVerifiedAt = insp.visitVerifiedAt,
                            startedAt = insp.startedAt,
                            finishedAt = insp.finishedAt,
                            summaryNote = insp.summaryNote,
                            items = insp.items.map { item ->
                                PushInspectionItem(
                                    seq = item.seq,
                                    name = item.name,
                                    status = item.status,
                                    note = item.note,
                                    required = item.required,
                                    photoIds = item.photoIds,
                                    savedAt = item.savedAt
                                )
                            }
                        )
                    }
                )
            )

            // Reaching this line means the server answered, whatever the per-item results.
            repo.connectivity.markServerReachable()

            // ③ 결과를 큐에 반영
            applyLogResults(response.results.startupLogs)
            applyInspectionResults(inspections, response.results.inspections)
            uploaded.forEach { it.delete() }

            Outcome(
                sent = response.summary.accepted + response.summary.duplicate,
                rejected = response.summary.rejected,
                remaining = repo.pending.retryableCount()
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val err = ApiException.from(e)
            // Every error but cancellation is caught, and only network failures mark the server
            // unreachable.
            if (err.isNetworkFailure) repo.connectivity.markServerUnreachable()
            Log.w(TAG, "동기화 실패 — 큐를 유지하고 다음 기회에 재시도: ${err.code}")
            Outcome(0, 0, repo.pending.retryableCount())
        } finally {
            // The flag is cleared on every exit path, including early returns and errors.
            running.set(false)
        }
    }

    /**
     * 로컬 사진 파일을 업로드해 photo ID로 바꾼다.
     * 사진이 없으면 그대로 돌려준다. 네트워크 실패가 아닌 업로드 실패는 건너뛴다.
     */
    private suspend fun uploadPhotos(
        insp: PendingQueue.PendingInspection,
        uploaded: MutableList<File>,
    ): PendingQueue.PendingInspection {
        if (insp.items.none { it.photoPaths.isNotEmpty() }) return insp

        val updatedItems = insp.items.map { item ->
            if (item.photoPaths.isEmpty()) return@map item
            val ids = item.photoPaths.mapNotNull { path ->
                val file = File(path)
                if (!file.exists()) return@mapNotNull null
                try {
                    val res = ImosRepository.uploadPhoto(file)
                    // The file is kept until the push is answered: a failure before that leaves the
                    // queue with its path, and the next sync uploads it again.
                    uploaded += file
                    res.id
                } catch (e: ApiException) {
                    // A network failure aborts the whole sync, and the queue is left as it was.
                    if (e.isNetworkFailure) throw e
                    Log.w(TAG, "사진 업로드 실패(건너뜀): $path ${e.code}")
                    null
                }
            }
            // Paths are cleared even when a file was missing or its upload failed for a
            // non-network reason, so that photo is dropped from the item.
            item.copy(photoIds = item.photoIds + ids, photoPaths = emptyList())
        }
        return insp.copy(items = updatedItems)
    }

    private fun applyLogResults(results: List<SyncItemResult>) {
        val byId = results.associateBy { it.clientLogId }
        // The queue is read again here, so logs added while the push was running are kept when the
        // list is replaced.
        val remaining = ImosRepository.pending.logs().mapNotNull { log ->
            val r = byId[log.clientLogId] ?: return@mapNotNull log
            if (r.isStored) null
            else log.copy(failedReason = r.error?.message ?: "전송 거부됨")
        }
        ImosRepository.pending.replaceLogs(remaining)
    }

    private fun applyInspectionResults(
        prepared: List<PendingQueue.PendingInspection>,
        results: List<SyncItemResult>
    ) {
        val byId = results.associateBy { it.clientInspectionId }
        val preparedById = prepared.associateBy { it.clientInspectionId }
        // The queue is read again instead of using `prepared`, so inspections queued during the
        // push survive `replaceInspections`.
        val remaining = ImosRepository.pending.inspections().mapNotNull { queued ->
            val r = byId[queued.clientInspectionId] ?: return@mapNotNull queued
            if (r.isStored) null
            else (preparedById[queued.clientInspectionId] ?: queued)
                .copy(failedReason = r.error?.message ?: "전송 거부됨")
        }
        ImosRepository.pending.replaceInspections(remaining)
    }
}
