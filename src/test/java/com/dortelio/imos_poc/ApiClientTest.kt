/*
 * Tests token handling and error mapping against BackendStub, whose clock the tests move forward.
 * The first two tests drive the app through login and home: an expired access token is refreshed
 * once and the call replayed, while an expired refresh token ends the session and returns to
 * login. The third test calls ApiException.from directly on HTTP errors, IO failures and other
 * exceptions.
 */
package com.dortelio.imos_poc

import androidx.lifecycle.lifecycleScope
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.ui.LoginFragment
import java.io.IOException
import kotlinx.coroutines.job
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import stub.BackendStub

class ApiClientTest : AppTest() {
    private val backend get() = BackendStub.backend!!

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheRequestReplayed() {
        login("worker", "worker123")
        val oldAccess = ImosRepository.session.accessToken()
        val oldRefresh = ImosRepository.session.refreshToken()
        // 16 minutes is past the 15-minute access TTL but well inside the refresh TTL, so the next
        // call gets a 401 and the refresh succeeds.
        BackendStub.advanceClock(16 * 60_000L)   // access token TTL is 15 minutes
        // Renaming the user on the server lets the greeting prove that the replayed request
        // reached the server after the refresh.
        backend.s.users.first { it.loginId == "worker" }.name = "이작업자"

        click(R.id.headerTitle)   // home refreshes master: 401, refresh, replay
        waitUntil("replayed bootstrap") { text(R.id.homeGreeting) == "안녕하세요, 이작업자님" }
        assertTrue(ImosRepository.isLoggedIn)
        assertNotEquals(oldAccess, ImosRepository.session.accessToken())
        // The old refresh token is marked ROTATED, which shows the refresh issued a new pair
        // instead of reusing the old one.
        assertEquals("ROTATED", backend.refreshTokens[oldRefresh]!!.revoked)
        assertTrue(backend.tokens[ImosRepository.session.accessToken()]!!.userId == "U3")
    }

    @Test
    fun failedRefreshClearsSessionAndForcesLogin() {
        val home = login("worker", "worker123")
        // Home's own refresh after the login ends first, so the tap's new home meets a live session.
        waitUntil("home refresh") { home.viewLifecycleOwner.lifecycleScope.coroutineContext.job.children.none() }
        // 8 days is past the 7-day refresh TTL, so the refresh that follows the 401 fails as well
        // and the session is cleared.
        BackendStub.advanceClock(8 * 24 * 3_600_000L)   // refresh token TTL is 7 days
        click(R.id.headerTitle)
        waitScreen<LoginFragment>()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("로그인이"))
        assertFalse(ImosRepository.isLoggedIn)
        assertEquals(null, ImosRepository.session.refreshToken())
    }

    @Test
    fun apiExceptionMapsErrorEnvelopeStatusAndFailures() {
        fun http(status: Int, body: String) =
            ApiException.from(HttpException(Response.error<Any>(status, body.toResponseBody(null))))
        val wrongKind = http(409, """{"error":{"code":"TAG_WRONG_KIND","message":"순서 오류"}}""")
        assertEquals(Triple("TAG_WRONG_KIND", "순서 오류", 409), Triple(wrongKind.code, wrongKind.message, wrongKind.status))
        assertFalse(wrongKind.isAuthFailure() || wrongKind.isNetworkFailure)

        // A body that is not JSON, or JSON without an error envelope, falls back to code UNKNOWN
        // and a message carrying the status, e.g. 502 or 500.
        val gateway = http(502, "<html>bad gateway</html>")
        assertEquals(Triple("UNKNOWN", "서버 오류가 발생했습니다. (502)", 502), Triple(gateway.code, gateway.message, gateway.status))
        assertEquals("서버 오류가 발생했습니다. (500)", http(500, "{}").message)

        // Both a 401 and a 403 with these codes count as auth failures.
        assertTrue(http(401, """{"error":{"code":"TOKEN_EXPIRED","message":"x"}}""").isAuthFailure())
        assertTrue(http(403, """{"error":{"code":"ACCOUNT_DISABLED","message":"x"}}""").isAuthFailure())

        val net = ApiException.from(IOException("reset"))
        assertTrue(net.isNetworkFailure)
        assertEquals("네트워크에 연결할 수 없습니다.", net.message)
        // Any other exception keeps its own message under code UNKNOWN.
        val other = ApiException.from(IllegalStateException("boom"))
        assertEquals("UNKNOWN" to "boom", other.code to other.message)
    }
}
