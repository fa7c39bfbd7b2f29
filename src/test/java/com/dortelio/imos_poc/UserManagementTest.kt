/*
 * Exercises the site user management screen against the stub backend. A manager adds a user and
 * copies the issued credentials. An admin switches site, then revokes and restores a user. Bad
 * input is refused either by checks in the app or by the server's answer. The helpers open the
 * screen after login, find a list row by its name text, and fill and submit the add dialog. They
 * also read stored users straight from BackendStub.backend, so assertions cover server state as
 * well as the screen.
 */
package com.dortelio.imos_poc

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dortelio.imos_poc.ui.UserManagementFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.BackendStub

class UserManagementTest : FieldJobsBase() {
    private fun openUsers(id: String, pw: String) {
        login(id, pw)
        openCard("현장 사용자 관리")
        waitScreen<UserManagementFragment>()
        // Accepts either name, since which site's users appear first depends on the account that
        // logged in.
        waitUntil("user list") { texts(view(R.id.userList)).contains("이작업") || texts(view(R.id.userList)).contains("한누리") }
    }

    /**
     * Matches a row by its exact name text; first() throws when no row matches, failing the test
     * at that point.
     */
    private fun row(name: String): View = (view(R.id.userList) as ViewGroup).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.userName)?.text == name }
    }

    private fun addUser(name: String, loginId: String, password: String, manager: Boolean = false): AlertDialog {
        click(R.id.btnAddUser)
        val d = dialog()!!
        d.findViewById<EditText>(R.id.inputName)!!.setText(name)
        d.findViewById<EditText>(R.id.inputLoginId)!!.setText(loginId)
        d.findViewById<EditText>(R.id.inputPassword)!!.setText(password)
        // Only the manager role option is ever clicked here; otherwise the dialog's default role
        // is submitted.
        if (manager) d.findViewById<View>(R.id.addRoleManager)!!.performClick()
        press()
        // Returns the add form so a caller can check it is still open after the server refuses.
        return d
    }

    private fun user(loginId: String) = BackendStub.backend!!.s.users.firstOrNull { it.loginId == loginId }

    @Test
    fun managerAddsSiteUserSeesIssuedCredentialsAndCopiesThem() {
        openUsers("manager", "manager123")
        assertEquals("한빛물류센터 · 등록된 사용자", text(R.id.userHeader))
        // The manager gets no site selector; the header already names its single site.
        assertEquals(View.GONE, view(R.id.siteSelector).visibility)
        assertTrue(texts(row("정회수")).contains("회수됨"))

        addUser("한새봄", "spring", "temp5678", manager = true)
        waitUntil("issued dialog") { dialog()?.let { dialogText().contains("한새봄 님 계정 발급") } == true }
        assertTrue(dialogText().contains("아이디\nspring\n\n임시 비밀번호\ntemp5678"))
        // Pressing the issued dialog's button puts ID and password on the clipboard as one "id /
        // password" text and shows a toast.
        press()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("spring / temp5678", clip.getItemAt(0).text.toString())
        assertEquals("아이디와 임시 비밀번호를 복사했습니다", toast())

        val stored = user("spring")!!
        // S1 is the manager's site: Backend.manageableSite falls back to the caller's siteId when
        // the request carries none. createUser also sets mustChangePassword for every new user.
        assertEquals(listOf("한새봄", "FIELD_MANAGER", "S1", "temp5678"), listOf(stored.name, stored.role, stored.siteId, stored.password))
        assertTrue(stored.mustChangePassword)
        waitUntil("new row") { texts(view(R.id.userList)).contains("한새봄") }
    }

    @Test
    fun adminSwitchesSiteAndRevokesThenRestoresAUser() {
        openUsers("admin", "admin1234")
        (view(R.id.siteSelector) as Spinner).setSelection(1); idle()
        // Selection index 1 is the second site; the list and header checked below show it is S2.
        waitUntil("S2 list") { texts(view(R.id.userList)).contains("한누리") }
        assertFalse(texts(view(R.id.userList)).contains("이작업"))
        assertEquals("누리쇼핑몰 · 등록된 사용자", text(R.id.userHeader))

        row("한누리").findViewById<View>(R.id.btnToggle).performClick(); idle()
        assertTrue(dialogText().contains("한누리 님의 계정을 회수할까요?"))
        // Confirming calls the toggle endpoint. Backend.toggleUser flips active and, when turning
        // a user off, marks that user's unrevoked tokens revoked.
        press()
        waitUntil("revoked") { toast() == "회수했습니다" }
        assertFalse(user("nuri")!!.active)
        // The expected text pairs the row's status with the button label it now offers, so both
        // must have changed.
        waitUntil("row shows revoked") { texts(row("한누리")).contains("회수됨\n복구") }

        row("한누리").findViewById<View>(R.id.btnToggle).performClick(); idle()
        press()
        waitUntil("restored") { toast() == "복구했습니다" }
        assertTrue(user("nuri")!!.active)
        waitUntil("row shows active") { texts(row("한누리")).contains("사용 중\n회수") }
    }

    @Test
    fun addUserInputChecksKeepDialogOpenWithTheReason() {
        openUsers("manager", "manager123")
        // User count before the attempts; none of them may add a user.
        val before = BackendStub.backend!!.s.users.size
        fun attempt(name: String, loginId: String, pw: String): String {
            addUser(name, loginId, pw)
            // Cancels the form after reading its toast, so the next attempt opens a fresh dialog.
            return toast()!!.also { press(android.content.DialogInterface.BUTTON_NEGATIVE) }
        }
        // These toasts differ from the server's VALIDATION_ERROR text, so the app catches blank
        // name, blank login ID and empty password before sending anything.
        assertEquals("이름을 입력하세요", attempt(" ", "spring", "temp5678"))
        assertEquals("로그인 아이디를 입력하세요", attempt("한새봄", "  ", "temp5678"))
        assertEquals("임시 비밀번호를 입력하세요", attempt("한새봄", "spring", ""))

        // The server's rules answer in a dialog over the still open form.
        val form = addUser("한새봄", "worker", "temp5678")
        waitUntil("server answer") { dialog()?.let { dialogText().contains("이미 쓰고 있는 로그인 아이디입니다.") } == true }
        assertTrue(dialogText().contains("등록 실패"))
        press()
        // The form is still open after the refusal, so the test dismisses it itself before the
        // next try.
        assertTrue(form.isShowing)
        form.dismiss()
        // "short" passes the app's empty check but fails the server's rule of at least 8
        // characters.
        addUser("한새봄", "spring", "short")
        waitUntil("weak password") { dialog()?.let { dialogText().contains("임시 비밀번호는 8자 이상이어야 합니다.") } == true }
        // Neither server refusal stored a user.
        assertEquals(before, BackendStub.backend!!.s.users.size)
    }
}
