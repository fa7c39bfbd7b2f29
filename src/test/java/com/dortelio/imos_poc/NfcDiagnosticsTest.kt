/*
 * Exercises the NFC diagnostics screen together with CarStartApduService. The screen's buttons
 * choose a mode, and a simulated reader's SELECT sent to the service is answered according to that
 * mode and shows up in the on-screen log. The mode lives outside both the fragment and the service
 * object, so it persists across reader exchanges and when the screen is reopened, while the clear
 * button empties the log.
 */
package com.dortelio.imos_poc

import android.nfc.NfcAdapter
import com.dortelio.imos_poc.nfc.ApduLog
import com.dortelio.imos_poc.nfc.CarStartApduService
import com.dortelio.imos_poc.ui.NfcDiagnosticsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NfcDiagnosticsTest : FieldJobsBase() {
    /**
     * The command bytes the reader sends; the log later shows them as spaced hex.
     */
    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x05, 0xF0.toByte(), 0x50, 0x6C, 0x61, 0x74)

    /** The equipment reader sends SELECT AID to the phone; the answer in hex. */
    private fun readerSelects(): String =
        Robolectric.setupService(CarStartApduService::class.java).processCommandApdu(select, null)
            .joinToString("") { "%02X".format(it) }.also { idle() }

    /** Opened from the login screen, as its (hidden) button would. */
    private fun openDiagnostics(): NfcDiagnosticsFragment {
        launch()
        activity.navigateTo(NfcDiagnosticsFragment(), true)
        return waitScreen()
    }

    @Test
    fun modeButtonsArmTheKeyServiceAndItsApdusShowInTheLogUntilCleared() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // Empties the shared log so that the empty-log placeholder can be expected below.
        ApduLog.clear()
        openDiagnostics()
        assertEquals("NFC 진단", text(R.id.headerTitle))
        assertEquals("NFC 사용 가능 ✓", text(R.id.nfcStatus))
        assertTrue(text(R.id.modeText).startsWith("현재 모드: 시동 끄기"))
        assertEquals("(아직 수신된 APDU 없음)", text(R.id.logText))

        click(R.id.startButton)
        assertTrue(text(R.id.modeText).startsWith("현재 모드: 시동 켜기"))
        assertEquals("4F4E9000", readerSelects())
        assertTrue(text(R.id.logText).contains("◀ 수신: 00 A4 04 00 05 F0 50 6C 61 74"))
        assertTrue(text(R.id.logText).contains("▶ 응답: 4F 4E 90 00 (시동 켜기 ON)"))
        // Not one-shot: the mode stays armed for the next reader.
        assertEquals("4F4E9000", readerSelects())

        click(R.id.stopButton)
        assertEquals("4F469000", readerSelects())
        click(R.id.clearButton)
        assertEquals("(아직 수신된 APDU 없음)", text(R.id.logText))
    }

    @Test
    fun nfcOffIsStatedAndChosenModeIsShownAgainOnReopen() {
        openDiagnostics()
        assertEquals("NFC가 꺼져 있습니다. 설정에서 켜주세요.", text(R.id.nfcStatus))
        click(R.id.startButton)
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        activity.navigateTo(NfcDiagnosticsFragment(), true)
        waitUntil("reopened") { (screen() as? NfcDiagnosticsFragment)?.view != null }
        assertTrue(text(R.id.modeText).startsWith("현재 모드: 시동 켜기"))
    }
}
