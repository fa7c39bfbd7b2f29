/*
 * Drives the login screen against the backend stub by typing credentials, clicking login and
 * checking either the error text or the screen reached. A successful login is also checked through
 * ImosRepository: its cached equipment, the master cache timestamp and the session token, which
 * must match a token the stub issued. First-login accounts go to ChangePasswordFragment, and its
 * validation rules are checked in a fixed order.
 */
package com.dortelio.imos_poc

import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.ui.ChangePasswordFragment
import com.dortelio.imos_poc.ui.HomeFragment
import com.dortelio.imos_poc.ui.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.BackendStub

class LoginTest : AppTest() {
    /**
     * A getter rather than a stored value, so each access reads BackendStub.backend at that
     * moment, and `!!` throws if it is null.
     */
    private val backend get() = BackendStub.backend!!

    private fun submitLogin(id: String, pw: String) {
        type(R.id.inputId, id); type(R.id.inputPw, pw); click(R.id.btnLogin)
    }

    private fun waitLoginError(): String {
        // Both conditions must hold, so the error text is read only once the login button is
        // usable again and the error view is visible.
        waitUntil("login error") { view(R.id.btnLogin).isEnabled && view(R.id.loginError).isShown }
        return text(R.id.loginError)
    }

    @Test
    fun wrongPasswordShowsServerMessageThenLoginOpensHomeWithFreshMaster() {
        launch()
        submitLogin("worker", "nope")
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", waitLoginError())
        assertTrue(screen() is LoginFragment)

        submitLogin("worker", "worker123")
        waitScreen<HomeFragment>()
        assertEquals("이작업 ▾", text(R.id.headerUser))
        assertTrue(ImosRepository.cachedEquipment.any { it.id == "EQ-101" })
        assertTrue(ImosRepository.master.savedAt() > 0)
        // Ties the app's stored access token to a token the stub issued for user U3, so the
        // session holds a server-issued token.
        assertTrue(backend.tokens.values.any { it.userId == "U3" && it.value == ImosRepository.session.accessToken() })
    }

    @Test
    fun emptyFieldsDisabledAccountAndUnreachableServerStayOnLogin() {
        launch()
        submitLogin("   ", "worker123")
        assertEquals("아이디와 비밀번호를 입력해 주세요.", text(R.id.loginError))
        submitLogin("worker", "")
        assertEquals("아이디와 비밀번호를 입력해 주세요.", text(R.id.loginError))
        // A whitespace-only id counts as empty here too, and neither empty case leads to a token
        // being issued by the stub.
        assertTrue(backend.tokens.isEmpty())

        submitLogin("retired", "retired123")
        assertEquals("사용이 중지된 계정입니다. 관리자에게 문의해 주세요.", waitLoginError())

        // With the stub stopped, the same valid credentials fail with the unreachable-server
        // message and leave the app logged out.
        BackendStub.stop()
        submitLogin("worker", "worker123")
        assertEquals("서버에 연결할 수 없습니다. 네트워크를 확인해 주세요.", waitLoginError())
        assertFalse(ImosRepository.isLoggedIn)
        assertTrue(screen() is LoginFragment)
    }

    @Test
    fun firstLoginChangesPasswordThenGoesHome() {
        launch()
        submitLogin("newbie", "temp1234")
        waitScreen<ChangePasswordFragment>()
        // While the password change is pending, no master data is cached.
        assertNull("master waits for the password change", ImosRepository.master.get())

        type(R.id.cpNew, "fresh-pass-1"); type(R.id.cpConfirm, "fresh-pass-1"); click(R.id.cpSubmit)
        waitScreen<HomeFragment>()
        val user = backend.s.users.first { it.loginId == "newbie" }
        assertEquals("fresh-pass-1", user.password)
        assertFalse(user.mustChangePassword)
        assertEquals("안녕하세요, 박신입님", text(R.id.homeGreeting))
        assertTrue(ImosRepository.cachedEquipment.isNotEmpty())
    }

    @Test
    fun changePasswordRulesApplyInOrderAndShowOnlyTheFirst() {
        launch()
        submitLogin("newbie", "temp1234")
        waitScreen<ChangePasswordFragment>()
        fun attempt(new: String, confirm: String): String {
            type(R.id.cpNew, new); type(R.id.cpConfirm, confirm); click(R.id.cpSubmit)
            assertTrue(view(R.id.cpError).isShown)
            return text(R.id.cpError)
        }
        // too short wins over a mismatch; a mismatch wins over reusing the temporary password
        assertEquals("비밀번호는 8자 이상이어야 합니다.", attempt("short", "other"))
        // Seven characters with a matching confirmation still fails the length rule, so eight is
        // the minimum.
        assertEquals("비밀번호는 8자 이상이어야 합니다.", attempt("1234567", "1234567"))
        assertEquals("두 번 입력한 비밀번호가 다릅니다.", attempt("temp1234", "temp12345"))
        assertEquals("임시 비밀번호와 다르게 정해 주세요.", attempt("temp1234", "temp1234"))
        assertEquals("temp1234", backend.s.users.first { it.loginId == "newbie" }.password)
        assertTrue(screen() is ChangePasswordFragment)
    }
}
