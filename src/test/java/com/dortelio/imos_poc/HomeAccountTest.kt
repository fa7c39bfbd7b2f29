/*
 * Tests the home screen and the account. The greeting, role line and cards follow the user's
 * permissions and refresh from the server when home is opened again. Offline, home keeps its
 * cached data, while an auth failure logs the user out. The account menu's logout clears the
 * session, master data and startup history but keeps the pending queue. A past session expiry
 * forces a new login only when the device is offline.
 */
package com.dortelio.imos_poc

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.local.PendingQueue
import com.dortelio.imos_poc.model.Permission
import com.dortelio.imos_poc.ui.HomeFragment
import com.dortelio.imos_poc.ui.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stub.BackendStub

class HomeAccountTest : AppTest() {
    private val backend get() = BackendStub.backend!!

    /**
     * Reads the home card titles in their display order.
     */
    private fun cardTitles(): List<String> {
        val cards = view(R.id.homeCards) as LinearLayout
        return (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.cardTitle).text.toString() }
    }


    @Test
    fun homeShowsUserLineAndOneCardPerPermissionAndRefreshesMaster() {
        login("admin", "admin1234")
        assertEquals("안녕하세요, 최본사님", text(R.id.homeGreeting))
        assertEquals("클린케어 / 한빛물류센터 · 누리쇼핑몰 / 본사 관리자", text(R.id.homeRoleLabel))
        assertEquals(listOf("시동 ON", "시동 OFF", "점검 시작", "현장 사용자 관리", "NFC 태그 등록", "작업 로그"), cardTitles())

        // The server renames the user and drops a permission: coming home again refreshes both.
        backend.s.users.first { it.loginId == "admin" }.apply { name = "최본부"; role = "FIELD_USER"; siteId = "S1" }
        // Tapping the header title reopens home, which fetches master data again.
        click(R.id.headerTitle)
        waitUntil("refreshed greeting") { text(R.id.homeGreeting) == "안녕하세요, 최본부님" }
        assertEquals("클린케어 / 한빛물류센터 / 현장 작업자", text(R.id.homeRoleLabel))
        assertEquals(listOf("시동 ON", "시동 OFF", "점검 시작", "작업 로그"), cardTitles())
        assertEquals("최본부 ▾", text(R.id.headerUser))
        assertFalse(ImosRepository.can(Permission.USERS))
    }

    @Test
    fun homeKeepsCacheOfflineAndLogsOutOnAuthFailure() {
        login("worker", "worker123")
        val user = backend.s.users.first { it.loginId == "worker" }
        user.name = "이작업자"
        setNetwork(false)
        click(R.id.headerTitle)
        // Offline, the refresh cannot reach the server; the short wait only gives it time to fail,
        // so the cached greeting stays.
        Thread.sleep(300); idle()
        assertEquals("안녕하세요, 이작업님", text(R.id.homeGreeting))

        setNetwork(true)
        // A disabled account makes the next refresh fail with an auth error, which logs out and
        // shows the server's message as a toast.
        user.active = false
        click(R.id.headerTitle)
        waitScreen<LoginFragment>()
        assertEquals("사용이 중지된 계정입니다. 관리자에게 문의해 주세요.", ShadowToast.getTextOfLatestToast())
        assertFalse(ImosRepository.isLoggedIn)
        assertFalse(view(R.id.headerUser).isShown)
    }

    @Test
    fun accountMenuShowsInfoAndLogoutClearsSessionButKeepsQueue() {
        login("worker", "worker123")
        ImosRepository.pending.addLog(PendingQueue.PendingLog("c-keep", "EQ-101", "습식청소기 1호", "ON",
            System.currentTimeMillis(), null))
        ImosRepository.startupHistory.recordOff("U3", "EQ-101")
        val refresh = ImosRepository.session.refreshToken()

        click(R.id.headerUser)
        // The menu shows the pending count, 1 here from the log queued above.
        assertEquals("이작업 · 현장 작업자\n소속: 한빛물류센터\n아이디: worker\n전송 대기: 1건", dialogMessage())
        // The neutral button logs out, and because a record is still waiting, a confirmation warns
        // about it first.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialogMessage().startsWith("전송하지 못한 기록 1건이 있습니다."))
        press(AlertDialog.BUTTON_POSITIVE)

        waitScreen<LoginFragment>()
        // The server-side revoke finishes after the screen change, so the test waits for the
        // LOGOUT mark.
        waitUntil("server logout") { backend.refreshTokens[refresh]?.revoked == "LOGOUT" }
        assertFalse(ImosRepository.isLoggedIn)
        assertNull(ImosRepository.master.get())
        assertNull(ImosRepository.startupHistory.msSinceOff("U3", "EQ-101"))
        // The queued log survives logout under its original client id.
        assertEquals(listOf("c-keep"), ImosRepository.pending.logs().map { it.clientLogId })
        assertFalse(view(R.id.headerUser).isShown)
    }

    @Test
    fun pastSessionExpiryForcesReloginOnlyWhenOffline() {
        login("worker", "worker123")
        // Puts an expiry time in the past into the stored session.
        app.getSharedPreferences("imos_session", Context.MODE_PRIVATE).edit()
            .putLong("expires_at", System.currentTimeMillis() - 1000).commit()
        // While online, a pause and resume cycle keeps home despite the past expiry.
        controller.pause().stop().start().resume(); idle()
        assertTrue(screen() is HomeFragment)

        setNetwork(false)
        // Offline, the same cycle sends the user to login with the expiry toast and clears the
        // session.
        controller.pause().stop().start().resume(); idle()
        assertTrue(screen() is LoginFragment)
        assertEquals("마지막 로그인 후 사용 가능 시간이 지났습니다. 네트워크가 연결된 곳에서 다시 로그인해 주세요.",
            ShadowToast.getTextOfLatestToast())
        assertFalse(ImosRepository.isLoggedIn)
    }
}
