/*
 * Runs the login screen: it checks that both fields are filled, then calls ImosRepository.login
 * inside the view lifecycle's coroutine scope. onViewCreated first puts the header into its
 * logged-out form and clears AppState flows, then wires the button and the keyboard Done action to
 * the same submit path. On success it refreshes the header user and online state, then either
 * opens ChangePasswordFragment or goes home and starts a sync. On ApiException it re-enables the
 * button and shows an error; setLoading(false) is called only on that failure path.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dortelio.imos_poc.BuildConfig
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import kotlinx.coroutines.launch

/**
 * 첫 화면 — 아이디/비번 로그인. (NFC 진단 버튼은 숨김.)
 */
class LoginFragment : Fragment() {

    /**
     * Bound in onViewCreated; submit, setLoading and showError assume that has already run.
     */
    private lateinit var inputId: EditText
    private lateinit var inputPw: EditText
    private lateinit var btnLogin: Button
    private lateinit var errorText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 로그인 화면은 비로그인 상태로 헤더를 띄운다.
        shell().setHeader("현장관리", false)
        // 남아 있는 플로우를 비운다.
        AppState.clearFlows()
        // 전역 헤더(유저명 영역)도 비로그인 상태로.
        shell().refreshHeaderUser()

        inputId = view.findViewById(R.id.inputId)
        inputPw = view.findViewById(R.id.inputPw)
        btnLogin = view.findViewById(R.id.btnLogin)
        errorText = view.findViewById(R.id.loginError)

        btnLogin.setOnClickListener { submit() }
        // Returning true for Done consumes the action, so the keyboard triggers the same submit as
        // the button; any other action returns false and keeps default handling.
        inputPw.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else false
        }

        // NFC 진단은 로그인 화면에서 내린다.
        view.findViewById<TextView>(R.id.btnNfcDiag).visibility = View.GONE
        view.findViewById<TextView>(R.id.appVersion).text = "v${BuildConfig.VERSION_NAME}"
    }

    private fun submit() {
        // The id is trimmed but the password is not, so an id of only spaces counts as empty,
        // while spaces inside a password are kept.
        val id = inputId.text.toString().trim()
        val pw = inputPw.text.toString()
        if (id.isEmpty() || pw.isEmpty()) {
            showError("아이디와 비밀번호를 입력해 주세요.")
            return
        }

        // The button is disabled before launching, so a second tap cannot start another login
        // while one is pending.
        setLoading(true)
        // This scope is cancelled when the fragment's view is destroyed, so a pending login does
        // not outlive the screen.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val needsPasswordChange = ImosRepository.login(id, pw)
                // requireActivity and shell() need an attached fragment, so the detached case
                // returns before touching them.
                if (!isAdded) return@launch  // 응답 전에 화면을 떠남 — 여기서 할 일 없음.
                // 전역 헤더(유저명)에 즉시 반영.
                shell().refreshHeaderUser()
                // 서버 연결 상태 표시 즉시 반영.
                (requireActivity() as MainActivity).refreshOnlineState()

                if (needsPasswordChange) {
                    // The password just entered is handed to the change-password screen.
                    shell().navigateTo(ChangePasswordFragment.newInstance(pw))
                } else {
                    // 홈으로 이동한 뒤 동기화를 시작한다.
                    val activity = requireActivity() as MainActivity
                    activity.goHome()
                    activity.syncNow(false)
                }
            } catch (e: ApiException) {
                if (!isAdded) return@launch
                setLoading(false)
                // A network failure gets a fixed message; otherwise the exception's message is
                // shown, which may be null because showError accepts null.
                showError(if (e.isNetworkFailure) "서버에 연결할 수 없습니다. 네트워크를 확인해 주세요." else e.message)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled = !loading
        btnLogin.text = if (loading) "로그인 중…" else "로그인"
    }

    private fun showError(message: String?) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
}
