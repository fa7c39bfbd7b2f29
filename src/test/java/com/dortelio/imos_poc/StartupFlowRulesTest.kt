/*
 * Tests StartupFlow directly, without screens: equipment tag, an optional equipment precheck,
 * charger tag, an optional charger precheck, then the key send. A precheck is skipped because of
 * the user's permission, a recent OFF or a still-valid earlier check, and the time rules are
 * driven by advancing Robolectric's clock. With the stub stopped, the flow falls back to
 * ImosRepository.master and queues its completion. MasterCache UID normalising, its precheck
 * fallback and TagDto's model check are tested on their own.
 */
package com.dortelio.imos_poc

import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.core.StartupFlow.SkipReason
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.local.MasterCache
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.TagDto
import com.dortelio.imos_poc.model.StartupAction
import com.dortelio.imos_poc.model.StartupAction.OFF
import com.dortelio.imos_poc.model.StartupAction.ON
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The app's classes are instrumented so that their wall clock moves with Robolectric's SystemClock, as on a device. */
@Config(instrumentedPackages = ["com.dortelio.imos_poc"])
class StartupFlowRulesTest : StartupBase() {
    /**
     * Builds a flow and tags EQ101 at once, blocking on the suspend call, so each use starts a new
     * flow at the time the clock then shows.
     */
    private fun tagged(action: StartupAction) = StartupFlow(action).also { runBlocking { it.tagEquipment(EQ101) } }

    /** Runs a whole flow with its prechecks, as the screens would. */
    private fun complete(f: StartupFlow) = runBlocking {
        // A precheck is confirmed only when the flow asks for it, with every item id from the
        // matching master list, so a skipped flow goes straight to the charger tag.
        if (f.nextStep == StartupFlow.STEP_EQUIPMENT_PRECHECK)
            f.confirmPrecheck("EQUIPMENT", ImosRepository.master.precheck("EQUIPMENT", f.action.name)!!.items.map { it.id })
        f.tagCharger(CH11)
        if (f.nextStep == StartupFlow.STEP_CHARGER_PRECHECK)
            f.confirmPrecheck("CHARGER", ImosRepository.master.precheck("CHARGER", f.action.name)!!.items.map { it.id })
        // Whatever was skipped, a complete flow must reach the key-send step and report SENT.
        assertEquals(StartupFlow.STEP_KEY_SEND, f.nextStep)
        assertEquals(StartupFlow.CompletionResult.SENT, f.completeKeySend())
    }

    @Test
    fun precheckIsSkippedByPermission() {
        login("admin", "admin1234")
        val f = tagged(ON)
        assertEquals(SkipReason.PERMISSION, f.skipReason)
        assertEquals(StartupFlow.STEP_CHARGER_TAG, f.nextStep)
        runBlocking { f.tagCharger(CH11) }
        assertEquals(StartupFlow.STEP_KEY_SEND, f.nextStep)
    }

    @Test
    fun precheckIsSkippedAfterRecentOffAndWithinItsValidity() {
        login("worker", "worker123")
        val off = tagged(OFF)
        assertNull(off.skipReason)
        complete(off)
        // ON within the 10-minute restart window after OFF.
        val again = tagged(ON)
        assertEquals(SkipReason.RECENT_OFF, again.skipReason)
        assertEquals("직전 시동 OFF 후 10분 이내라 작업 전 점검을 건너뜁니다", again.skipNotice())
        // Eleven minutes is past the ten-minute window, so the next ON has no skip and must go
        // through the equipment precheck.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        val on = tagged(ON)
        assertNull(on.skipReason)
        assertEquals(StartupFlow.STEP_EQUIPMENT_PRECHECK, on.nextStep)
        complete(on)
        // The ON check just done is valid for the rest of the day (1 day validity).
        val next = tagged(ON)
        assertEquals(SkipReason.RECENT_CHECK, next.skipReason)
        assertTrue(next.skipNotice()!!.endsWith("까지 유효해 작업 전 점검을 건너뜁니다"))
        assertEquals(StartupFlow.STEP_CHARGER_TAG, next.nextStep)
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        assertNull(tagged(ON).skipReason)
    }

    @Test
    fun flowExpiresThirtyMinutesAfterTheEquipmentTag() {
        login("worker", "worker123")
        val f = tagged(ON)
        runBlocking { f.confirmPrecheck("EQUIPMENT", listOf("PE1", "PE2", "PE3")) }
        // Once 31 minutes have passed since the equipment tag, the charger tag is refused with
        // SESSION_EXPIRED and status 410, and the flow stays at the charger-tag step, marked
        // expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        val e = runCatching { runBlocking { f.tagCharger(CH11) } }.exceptionOrNull() as ApiException
        assertEquals("SESSION_EXPIRED" to 410, e.code to e.status)
        assertEquals("유효시간(30분)이 지났습니다. 처음부터 다시 진행해 주세요.", e.message)
        assertTrue(f.isExpired)
        assertEquals(StartupFlow.STEP_CHARGER_TAG, f.nextStep)
    }

    @Test
    fun offlineFlowUsesCachedTagsAndQueuesItsLog() {
        login("admin", "admin1234")
        stub.BackendStub.stop()
        val f = StartupFlow(ON)
        val unknown = runCatching { runBlocking { f.tagEquipment("04D1E2F3A4B5C6") } }.exceptionOrNull() as ApiException
        assertEquals("TAG_NOT_REGISTERED", unknown.code)
        // The same UID as EQ101, written with colons and in lower case, still finds the cached
        // tag, so the flow normalises the UID before the lookup.
        runBlocking { f.tagEquipment("04:a1:b2:c3:d4:e5:01") }
        assertTrue(f.offline)
        assertEquals("EQ-101", f.equipment!!.id)
        // CH12's cached tag lists a model other than EQ-101's, so the offline flow refuses it with
        // a message that names both models.
        val wrong = runCatching { runBlocking { f.tagCharger(CH12) } }.exceptionOrNull() as ApiException
        assertEquals("이 충전기는 CC-500 를 충전할 수 없습니다. (충전 가능 모델: CC-700)", wrong.message)
        runBlocking { f.tagCharger(CH11) }
        assertEquals(StartupFlow.CompletionResult.QUEUED, runBlocking { f.completeKeySend() })
        assertEquals(listOf("EQ-101"), ImosRepository.pending.logs().map { it.equipmentId })
    }

    @Test
    fun masterCacheNormalisesUidsAndFallsBackFromOffPrechecks() {
        login("worker", "worker123")
        val m = ImosRepository.master
        // In this example the separators, the space and the letters zz are dropped and the rest is
        // upper-cased.
        assertEquals("04A1FF", MasterCache.normalizeUid("04:a1-ff zz"))
        assertEquals("EQ-101", m.tagByUid("04 a1 b2 c3 d4 e5 01")!!.equipmentId)
        assertNull(m.tagByUid("04D1E2F3A4B5C6"))
        assertEquals(listOf("PEO1", "PEO2"), m.precheck("EQUIPMENT", "OFF")!!.items.map { it.id })
        assertEquals(listOf("PC1", "PC2"), m.precheck("CHARGER", "ON")!!.items.map { it.id })
        // With the EQUIPMENT_OFF list removed, the OFF lookup falls back to the equipment ON
        // items, PE1 to PE3.
        m.save(m.get()!!.let { it.copy(prechecks = it.prechecks - "EQUIPMENT_OFF") })
        assertEquals(listOf("PE1", "PE2", "PE3"), m.precheck("EQUIPMENT", "OFF")!!.items.map { it.id })
    }

    @Test
    fun chargerTagAcceptsOnlyListedModels() {
        val open = TagDto("U", "CHARGER", null, "S1")
        // A charger with no model list, or with an empty one, accepts any equipment model, even a
        // missing one.
        assertTrue(open.accepts(null) && open.copy(compatibleModels = emptyList()).accepts("X"))
        val cc500 = open.copy(compatibleModels = listOf("cc-500"))
        assertTrue(cc500.accepts("CC-500"))
        // Matching ignores case but is otherwise exact, and a charger with a model list refuses
        // equipment that has no model.
        assertFalse(cc500.accepts("CC-5000") || cc500.accepts(null))
    }
}
