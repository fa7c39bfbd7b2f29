/*
 * Tests the power buttons on the visit-confirmed screen, which is reached when a worker taps
 * equipment tag EQ101 from the inspection card. Confirming the dialog arms the HCE answer for the
 * next reader and records a startup log, which reaches the stub or, with the stub stopped, stays
 * in ImosRepository's pending queue. Cancelling arms nothing.
 */
package com.dortelio.imos_poc

import android.content.DialogInterface
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.ui.VisitConfirmedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stub.BackendStub

class PowerKeyTest : StartupBase() {
    private fun openVisit() {
        login("worker", "worker123")
        openCard("점검 시작")
        tapTag(EQ101)
        waitScreen<VisitConfirmedFragment>()
    }

    @Test
    fun powerOnFromInspectionSendsKeyAndSyncsTheLog() {
        openVisit()
        val logsBefore = BackendStub.backend!!.s.startupLogs.size
        click(R.id.btnPowerOn)
        assertEquals("시동 ON 명령을 전송할까요?", dialogMessage())
        press()
        assertEquals("장비 옆에 휴대폰을 대주세요", dialogMessage())
        assertEquals("4F4E9000", hce())
        // Once the reader has been answered, the waiting dialog is gone.
        assertNull(dialog())
        assertEquals("시동 ON 명령을 전송했습니다", ShadowToast.getTextOfLatestToast())
        waitUntil("log synced") { BackendStub.backend!!.s.startupLogs.size == logsBefore + 1 }
        val log = BackendStub.backend!!.s.startupLogs.last()
        assertEquals(listOf("EQ-101", "U3", "ON"), listOf(log.equipmentId, log.userId, log.action))
        waitUntil("queue emptied") { ImosRepository.pending.logs().isEmpty() }
    }

    @Test
    fun cancelArmsNothingAndOffWhileUnreachableStaysQueued() {
        openVisit()
        click(R.id.btnPowerOff)
        press(DialogInterface.BUTTON_NEGATIVE)
        // After a cancel, the reader gets the answer used when no command is armed.
        assertEquals("6D00", hce())
        val logsBefore = BackendStub.backend!!.s.startupLogs.size
        BackendStub.stop()
        click(R.id.btnPowerOff)
        press()
        assertEquals("4F469000", hce())
        assertEquals("시동 OFF 명령을 전송했습니다", ShadowToast.getTextOfLatestToast())
        waitUntil("queued") { ImosRepository.pending.logs().map { it.action } == listOf("OFF") }
        // The stub's log count is unchanged, so the OFF record exists only in the local queue.
        assertEquals(logsBefore, BackendStub.backend!!.s.startupLogs.size)
    }
}
