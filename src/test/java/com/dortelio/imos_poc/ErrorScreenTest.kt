/*
 * Tests how startup tag errors reach ErrorFragment and how its button resumes the flow. An unknown
 * tag, a charger tagged first, an incompatible charger and an expired flow each show their own
 * title and button label. Each button returns to the named step or to step ①. The last test maps
 * API error codes straight to ErrorType.
 */
package com.dortelio.imos_poc

import com.dortelio.imos_poc.ui.ErrorFragment
import com.dortelio.imos_poc.ui.ErrorType
import com.dortelio.imos_poc.ui.StartupPrecheckFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import stub.BackendStub
import java.time.Duration

class ErrorScreenTest : StartupBase() {
    /**
     * Waits for the error screen, then checks the title and the button label together.
     */
    private fun errorScreen(title: String, button: String) {
        waitScreen<ErrorFragment>()
        assertEquals(title, text(R.id.errorTitle))
        assertEquals(button, text(R.id.errorButton))
    }

    @Test
    fun unregisteredTagShowsErrorAndLetsTheUserTagAgain() {
        login("worker", "worker123")
        openCard("시동 ON")
        tapTag("04D1E2F3A4B5C6")
        errorScreen("등록되지 않은 장비", "다시 태그하기")
        assertEquals("읽은 태그  04D1E2F3A4B5C6", text(R.id.errorTagUid))
        // An unregistered tag opens no session on the backend.
        assertTrue(BackendStub.backend!!.sessions.isEmpty())
        click(R.id.errorButton)
        waitStep("① 장비 태깅")
        tapTag(EQ101)
        waitScreen<StartupPrecheckFragment>()
    }

    @Test
    fun wrongOrderIncompatibleChargerAndExpiryEachRecover() {
        login("worker", "worker123")
        openCard("시동 ON")
        // A charger tag first: wrong order, restart from the equipment tag.
        tapTag(CH11)
        errorScreen("태깅 순서 오류", "장비부터 다시")
        click(R.id.errorButton)
        waitStep("① 장비 태깅")
        tapTag(EQ101)
        waitScreen<StartupPrecheckFragment>()
        confirmPrechecks()
        waitStep("② 충전기 태깅")
        // A CC-700 charger for a CC-500: tag again on the same step.
        tapTag(CH12)
        errorScreen("충전할 수 없는 충전기", "다시 태그하기")
        assertEquals("이 충전기는 CC-500 를 충전할 수 없습니다. (충전 가능 모델: CC-700)", text(R.id.errorMessage))
        click(R.id.errorButton)
        waitStep("② 충전기 태깅")
        // 31 minutes later the flow has expired: start over.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        tapTag(CH11)
        errorScreen("유효시간 초과", "처음부터 다시")
        assertEquals("유효시간(30분)이 지났습니다. 처음부터 다시 진행해 주세요.", text(R.id.errorMessage))
        click(R.id.errorButton)
        waitStep("① 장비 태깅")
        // The session keeps only the two steps done before the errors, so the failed charger tags
        // recorded nothing.
        assertEquals(listOf("EQUIPMENT_TAG", "EQUIPMENT_PRECHECK"),
            BackendStub.backend!!.sessions.values.single().doneAt.keys.toList())
    }

    @Test
    fun apiCodesMapToErrorScreens() {
        val map = listOf("WRONG_STEP_ORDER", "TAG_OTHER_SITE", "TAG_WRONG_KIND", "CHARGER_MISMATCH",
            "CHARGER_INCOMPATIBLE", "SESSION_EXPIRED", "SESSION_CLOSED", "TAG_NOT_REGISTERED", "PRECHECK_INCOMPLETE")
            .map { ErrorType.fromApiCode(it) }
        // Several codes collapse into one type, and PRECHECK_INCOMPLETE has no screen, so it maps
        // to null.
        assertEquals(listOf(ErrorType.WRONG_ORDER, ErrorType.WRONG_ORDER, ErrorType.WRONG_ORDER,
            ErrorType.CHARGER_INCOMPATIBLE, ErrorType.CHARGER_INCOMPATIBLE, ErrorType.EXPIRED, ErrorType.EXPIRED,
            ErrorType.UNREGISTERED_EQUIPMENT, null), map)
    }
}
