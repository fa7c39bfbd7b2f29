/*
 * Tests the card-emulation answer used by startup. After the OFF flow reaches step ③, the reader's
 * select gets the OFF answer, the app returns home with a toast, and a startup log is written. The
 * second test arms the service directly through the "hce_prefs" SharedPreferences and checks which
 * commands get answered.
 */
package com.dortelio.imos_poc

import android.content.Context
import com.dortelio.imos_poc.nfc.HceEvents
import com.dortelio.imos_poc.ui.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stub.BackendStub

class HceTest : StartupBase() {
    @Test
    fun keySendScreenAnswersTheReaderWithOff() {
        login("admin", "admin1234")
        openCard("시동 OFF")
        tapTag(EQ101)
        waitStep("② 충전기 태깅")
        tapTag(CH11)
        waitStep("③ 시동 OFF")
        assertEquals("4F469000", hce())
        waitScreen<HomeFragment>()
        assertEquals("시동 OFF 명령을 전송했습니다", ShadowToast.getTextOfLatestToast())
        val log = BackendStub.backend!!.s.startupLogs.last()
        assertEquals(listOf("EQ-101", "U1", "OFF"), listOf(log.equipmentId, log.userId, log.action))
    }

    @Test
    fun answersOnlyASelectOfItsAidWhileArmed() {
        val sent = mutableListOf<String>()
        HceEvents.onCommandSent = { sent += it }
        val prefs = app.getSharedPreferences("hce_prefs", Context.MODE_PRIVATE)
        // Before any command is armed, even a valid select is refused.
        assertEquals("6D00", hce())
        prefs.edit().putString("command", "start").putBoolean("oneshot", true).commit()
        // Once armed, a non-select command, an altered select and a truncated select are all
        // refused.
        assertEquals("6D00", hce(byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x02)))
        assertEquals("6D00", hce(SELECT.copyOf(9) + 0x75))
        assertEquals("6D00", hce(SELECT.copyOf(7)))
        // With oneshot set, the first select is answered and the next one is refused.
        assertEquals("4F4E9000", hce())
        assertEquals("6D00", hce())
        prefs.edit().putString("command", "stop").putBoolean("oneshot", false).commit()
        // Without oneshot the same answer repeats. onCommandSent records each answered command,
        // which gives start, stop, stop.
        assertEquals("4F469000", hce())
        assertEquals("4F469000", hce())
        assertEquals(listOf("start", "stop", "stop"), sent)
        HceEvents.onCommandSent = null
    }
}
