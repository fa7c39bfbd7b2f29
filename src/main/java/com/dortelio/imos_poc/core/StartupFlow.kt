package com.dortelio.imos_poc.core

import android.os.SystemClock
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.local.PendingQueue
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.CompleteStartupRequest
import com.dortelio.imos_poc.data.net.EquipmentDto
import com.dortelio.imos_poc.data.net.StartSessionRequest
import com.dortelio.imos_poc.data.net.StepRequest
import com.dortelio.imos_poc.model.Permission
import com.dortelio.imos_poc.model.StartupAction
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 장비 시동 ON/OFF 1회의 진행 상태 기계.
 * 장비 태그 → (작업 전 점검) → 충전기 태그 → (충전기 점검) → 키 전송 순으로 진행하며,
 * 네트워크 실패 시 로컬 진행([offline])으로 전환한다.
 */
class StartupFlow(val action: StartupAction) {

    enum class SkipReason { PERMISSION, RECENT_OFF, RECENT_CHECK }

    /** 점검 단계·태그 종류·단계명. */
    companion object {
        const val PRECHECK_EQUIPMENT = "EQUIPMENT"
        const val PRECHECK_CHARGER = "CHARGER"

        const val TAG_EQUIPMENT = "EQUIPMENT"
        const val TAG_CHARGER = "CHARGER"
        const val STEP_EQUIPMENT_TAG = "EQUIPMENT_TAG"
        const val STEP_EQUIPMENT_PRECHECK = "EQUIPMENT_PRECHECK"
        const val STEP_CHARGER_TAG = "CHARGER_TAG"
        const val STEP_CHARGER_PRECHECK = "CHARGER_PRECHECK"
        const val STEP_KEY_SEND = "KEY_SEND"
    }

    private val clientSessionId: String = UUID.randomUUID().toString()

    private var startedElapsed: Long = 0L
    private val sessionValidMs: Long = ImosRepository.master.getStartupSessionValidMs()
    private val restartValidMs: Long = ImosRepository.master.getStartupRestartValidMs()
    private val precheckValidDays: Int = ImosRepository.master.getStartupPrecheckValidDays()

    /** 점검 생략 여부(권한·최근 OFF·최근 점검). 초기: 권한 보유 계정은 true. */
    var skipPrecheck: Boolean = ImosRepository.can(Permission.SKIP_PRECHECK)
        private set
    var skipReason: SkipReason? = if (skipPrecheck) SkipReason.PERMISSION else null
        private set
    /** 점검 생략 시 직전 점검 경과 ms (최근 점검 사유 화면 표시용). */
    private var precheckAgeMs: Long? = null

    /** 네트워크 실패로 서버 없이 로컬에서 진행 중인 상태. */
    var offline = false
        private set

    var equipmentTagUid: String? = null
        private set
    var chargerTagUid: String? = null
        private set
    var equipment: EquipmentDto? = null
        private set
    var serverSessionId: String? = null
        private set

    /** 유효시간(세션) 만료 여부. */
    val isExpired: Boolean get() = startedElapsed != 0L &&
            SystemClock.elapsedRealtime() - startedElapsed > sessionValidMs

    fun remainingMs(): Long = if (startedElapsed == 0L) sessionValidMs
        else (sessionValidMs - (SystemClock.elapsedRealtime() - startedElapsed)).coerceAtLeast(0L)

    private fun expiredMessage() = "유효시간(${minutesOf(sessionValidMs)}분)이 지났습니다. " +
        "처음부터 다시 진행해 주세요."

    // ── 진입 태그 ───────────────────────────────────────────────

    /** 첫 태그 = 작업(기기) 태그. 서버 세션을 열고 점검을 생략할지 판정한다. */
    suspend fun tagEquipment(uid: String) {
        // The deadline starts before the server call, so a slow or failing request still counts
        // against the session time. A value of 0 means no tag has been read yet, so the flow
        // cannot expire and the full time remains.
        startedElapsed = SystemClock.elapsedRealtime() // deadline 시작은 태그 즉시
        equipmentTagUid = uid
        try {
            val dto = ImosRepository.startStartupSession(
                StartSessionRequest(clientSessionId, action.wire, uid, null)
            )
            serverSessionId = dto.id
            equipment = dto.equipment
            if (dto.skipPrecheck) markSkip(SkipReason.PERMISSION)
            offline = false
        } catch (e: ApiException) {
            // A server rejection aborts the flow. Only network failures fall back to local
            // handling.
            if (!e.isNetworkFailure) throw e
            // 네트워크 실패: 오프라인으로 전환하고 태그로 장비를 조회한다.
            goOffline()
            equipment = ImosRepository.resolveTag(uid, TAG_EQUIPMENT).second
                ?: throw ApiException("TAG_NOT_REGISTERED", "등록되지 않은 태그입니다.", 404)
        }
        // 직전 OFF 후 재시동 유효시간 이내이거나 직전 점검이 유효하면 점검 생략.
        applyRestartWindow()
        applyPrecheckValidity()
        nextStep = when {
            skipPrecheck -> STEP_CHARGER_TAG
            else -> STEP_EQUIPMENT_PRECHECK
        }
    }

    private fun applyRestartWindow() {
        if (skipPrecheck) return
        // The restart window applies only to ON.
        if (action != StartupAction.ON) return
        val eqId = equipment?.id ?: return
        val ms = ImosRepository.startupHistory.msSinceOff(ImosRepository.currentUser?.id, eqId)
        if (ms != null && ms <= restartValidMs) markSkip(SkipReason.RECENT_OFF)
    }

    /**
     * 장비·동작별 점검 유효기간(일). 직전 점검이 유효기간 안이면 점검을 생략한다.
     * 유효기간은 점검일을 1일차로 세어 마지막 날 23:59:59.999 까지다.
     */
    private fun applyPrecheckValidity() {
        // Zero or negative days turn off validity-based skipping.
        if (skipPrecheck || precheckValidDays <= 0) return
        val eqId = equipment?.id ?: return
        val ageMs = ImosRepository.startupHistory
            .msSincePrecheck(ImosRepository.currentUser?.id, eqId, action.wire) ?: return
        // 현재시각 - 경과 = 마지막 점검 시각
        val now = System.currentTimeMillis()
        if (now <= precheckExpiryOf(now - ageMs)) {
            precheckAgeMs = ageMs
            markSkip(SkipReason.RECENT_CHECK)
        }
    }

    /** checkedAt 점검의 만료시각(유효기간 마지막 날 23:59:59.999). */
    private fun precheckExpiryOf(checkedAt: Long): Long {
        return Calendar.getInstance().apply {
            timeInMillis = checkedAt
            // The check day counts as day 1. For example, with 3 days, a check at 10:00 on the 1st
            // stays valid until 23:59:59.999 on the 3rd. Day boundaries follow the device's
            // default time zone.
            add(Calendar.DAY_OF_YEAR, precheckValidDays - 1)
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
    }

    /** 점검 생략으로 표시하고, 처음 정해진 사유만 유지한다. */
    private fun markSkip(reason: SkipReason) {
        skipPrecheck = true
        // The first reason wins. Permission is applied before the recent-OFF and recent-check
        // rules, and both of those return early once skipping is set, so at most one history rule
        // applies.
        if (skipReason == null) skipReason = reason
    }

    /** 점검 생략 안내 문구(표시용). none 이면 null. */
    fun skipNotice(): String? {
        return when (skipReason) {
            SkipReason.RECENT_OFF -> "직전 시동 OFF 후 ${minutesOf(restartValidMs)}분 이내라 작업 전 점검을 건너뜁니다"
            SkipReason.RECENT_CHECK -> {
                val lastAt = System.currentTimeMillis() - (precheckAgeMs ?: 0L)
                val fmt = SimpleDateFormat("M/d HH:mm", Locale.KOREA)
                val dayFmt = SimpleDateFormat("M/d", Locale.KOREA)
                "${fmt.format(Date(lastAt))} 점검이 " +
                    "${dayFmt.format(Date(precheckExpiryOf(lastAt)))}까지 유효해 작업 전 점검을 건너뜁니다"
            }
            SkipReason.PERMISSION -> "권한 설정으로 작업 전 점검을 건너뜁니다"
            null -> null
        }
    }

    // ── 단계 진행 ───────────────────────────────────────────────

    /** 작업 전 점검 완료 확정. stage = EQUIPMENT | CHARGER. */
    suspend fun confirmPrecheck(stage: String, confirmedItemIds: List<String>) {
        // Any stage other than EQUIPMENT is treated as the charger check.
        val step = if (stage == PRECHECK_EQUIPMENT) STEP_EQUIPMENT_PRECHECK
            else STEP_CHARGER_PRECHECK
        advance(StepRequest(step, confirmedItemIds = confirmedItemIds), next = {
            when (step) {
                STEP_EQUIPMENT_PRECHECK -> STEP_CHARGER_TAG
                else -> STEP_KEY_SEND
            }
        })
    }

    /** 다음에 진행할 단계. */
    var nextStep: String = STEP_EQUIPMENT_TAG
        private set

    /** 충전기 태그 = 실제 태그의 호환 모델로 현재 장비를 충전할 수 있는지 검증. */
    suspend fun tagCharger(uid: String) {
        // The UID is stored even if the compatibility check then fails.
        chargerTagUid = uid
        advance(StepRequest(STEP_CHARGER_TAG, tagUid = uid),
            check = {
                val ch = ImosRepository.resolveTag(uid, TAG_CHARGER).first
                val model = equipment?.model
                if (!ch.accepts(model)) {
                    val allowed = (ch.compatibleModels ?: emptyList()).joinToString(", ")
                    throw ApiException(
                        "CHARGER_INCOMPATIBLE",
                        "이 충전기는 ${model ?: "이 장비"} 를 충전할 수 없습니다." +
                            if (allowed.isNotEmpty()) " (충전 가능 모델: $allowed)"
                            else "",
                        409
                    )
                }
            },
            next = { if (skipPrecheck) STEP_KEY_SEND else STEP_CHARGER_PRECHECK })
    }

    private suspend fun advance(
        request: StepRequest,
        check: suspend () -> Unit = {},
        next: () -> String,
    ) {
        // Expiry is checked before the step's own validation. An expired flow is therefore
        // rejected even when the tag would be valid.
        if (isExpired) throw ApiException("SESSION_EXPIRED", expiredMessage(), 410)
        check()
        val sid = serverSessionId
        // Once offline, the flow makes no further server calls. Only a successful tagEquipment
        // sets offline back to false.
        if (sid != null && !offline) {
            try {
                ImosRepository.advanceStartup(sid, request)
            } catch (e: ApiException) {
                if (!e.isNetworkFailure) throw e
                goOffline()
            }
        }
        // This runs only after validation passes and the server accepts the step or the network is
        // down. Any thrown error leaves nextStep unchanged, so the same step can be retried.
        nextStep = next()
    }

    // ── 결선 / 키 전송 / 로그 ───────────────────────────────────

    /**
     * 키 전송 완료. 시동 이력을 갱신하고, 서버 세션이 살아있으면 완료를 보낸다.
     * 세션이 없거나 네트워크가 죽었으면 펜딩 큐로 들어간다.
     */
    suspend fun completeKeySend(): CompletionResult {
        val eq = equipment
        // This one ID is sent to the server and, if sending fails, reused as the queued log's
        // event ID.
        val completionId = UUID.randomUUID().toString()
        val occurred = System.currentTimeMillis()
        val location = eq?.locationLabel()
        val userId = ImosRepository.currentUser?.id

        // 시동 이력 갱신
        when (action) {
            // History is updated before the server call, so it stays changed even if the
            // completion request is rejected.
            StartupAction.OFF -> ImosRepository.startupHistory.recordOff(userId, eq?.id)
            StartupAction.ON -> ImosRepository.startupHistory.clearOff(userId, eq?.id)
            else -> {}
        }
        // A precheck is recorded only when it was actually performed. A skipped check never
        // extends its own validity.
        if (skipReason == null) ImosRepository.startupHistory.recordPrecheck(userId, eq?.id, action.wire)

        val sid = serverSessionId
        if (sid != null && !offline) {
            try {
                ImosRepository.completeStartup(
                    sid, CompleteStartupRequest(completionId, occurred, location)
                )
                return CompletionResult.SENT
            } catch (e: ApiException) {
                if (!e.isNetworkFailure) throw e
                goOffline()
            }
        }

        // 펜딩 큐 적재(장비 ID가 없으면 적재하지 않음).
        ImosRepository.pending.addLog(PendingQueue.PendingLog(
            clientLogId = completionId,
            equipmentId = eq?.id ?: return CompletionResult.QUEUED,
            equipmentName = eq.name,
            action = action.wire,
            occurredAt = occurred,
            location = location,
        ))
        return CompletionResult.QUEUED
    }

    enum class CompletionResult { SENT, QUEUED }

    private fun goOffline() {
        offline = true
        // 오프라인 전환 시점에 점검 생략 권한을 다시 확인한다.
        if (ImosRepository.can(Permission.SKIP_PRECHECK)) {
            skipPrecheck = true
            if (skipReason == null) skipReason = SkipReason.PERMISSION
        }
    }

    /**
     * Rounds up to whole minutes. For example, 90,000 ms becomes 2 and 60,000 ms becomes 1, so the
     * message never shows 0 minutes for a short limit.
     */
    private fun minutesOf(ms: Long) = (ms + 59_999) / 60_000
}
