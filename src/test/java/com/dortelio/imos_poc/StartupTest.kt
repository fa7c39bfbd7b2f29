/*
 * Runs the startup-ON screens end to end: equipment tag, equipment prechecks, charger tag, charger
 * prechecks, then the HCE answer to the reader, after which the app returns home. Online, the stub
 * receives the startup log and its session records each step in order. When admin runs it with the
 * stub stopped, the prechecks are skipped, the notice reports both offline mode and the permission
 * skip, and the completion is queued.
 */
package com.dortelio.imos_poc

import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.ui.HomeFragment
import com.dortelio.imos_poc.ui.StartupPrecheckFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stub.BackendStub

class StartupTest : StartupBase() {
    @Test
    fun startupOnGoesThroughEveryStepAndRecordsCompletion() {
        login("worker", "worker123")
        openCard("시동 ON")
        waitStep("① 장비 태깅")
        tapTag(EQ101)
        waitScreen<StartupPrecheckFragment>()
        // Three equipment precheck popups are answered here, and two charger popups below.
        assertEquals(3, confirmPrechecks())
        waitStep("② 충전기 태깅")
        tapTag(CH11)
        waitScreen<StartupPrecheckFragment>()
        assertEquals(2, confirmPrechecks())
        waitStep("③ 시동 ON")
        assertEquals("4F4E9000", hce())
        waitScreen<HomeFragment>()
        assertEquals("시동 ON 명령을 전송했습니다", ShadowToast.getTextOfLatestToast())
        val b = BackendStub.backend!!
        val log = b.s.startupLogs.last()
        assertEquals(listOf("EQ-101", "U3", "ON"), listOf(log.equipmentId, log.userId, log.action))
        // The single session's steps are compared as a list, so their order matters as well as
        // their presence.
        assertEquals(listOf("EQUIPMENT_TAG", "EQUIPMENT_PRECHECK", "CHARGER_TAG", "CHARGER_PRECHECK", "KEY_SEND"),
            b.sessions.values.single().doneAt.keys.toList())
    }

    @Test
    fun serverUnreachableFallsBackToCachedMasterAndQueuesTheCompletion() {
        login("admin", "admin1234")
        val logsBefore = BackendStub.backend!!.s.startupLogs.size
        BackendStub.stop()
        openCard("시동 ON")
        tapTag(EQ101)
        waitStep("② 충전기 태깅")
        assertEquals("오프라인 진행 중 — 기록은 통신 복구 시 전송됩니다 · 권한 설정으로 작업 전 점검을 건너뜁니다",
            text(R.id.stageNotice))
        tapTag(CH11)
        waitStep("③ 시동 ON")
        assertEquals("4F4E9000", hce())
        waitScreen<HomeFragment>()
        assertEquals("시동 ON 명령을 전송했습니다 (전송 대기)", ShadowToast.getTextOfLatestToast())
        val queued = ImosRepository.pending.logs().single()
        assertEquals(listOf("EQ-101", "ON"), listOf(queued.equipmentId, queued.action))
        assertEquals(logsBefore, BackendStub.backend!!.s.startupLogs.size)
        // The stub opened no session, because the offline flow never reached it.
        assertTrue(BackendStub.backend!!.sessions.isEmpty())
    }
}
