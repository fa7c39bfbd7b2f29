/*
 * Shows a password-change screen that takes the current password from fragment arguments, checks
 * the new entry locally, and then asks the repository to change it. Create it through newInstance
 * so the arguments exist. On submit, the button stays disabled until an error turns it back on or
 * a successful change moves the host activity home.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import kotlinx.coroutines.launch

/**
 * 비밀번호 변경 화면.
 * 새 비밀번호는 8자 이상이어야 하고 임시 비밀번호와 달라야 한다.
 */
class ChangePasswordFragment : Fragment() {

    companion object {
        private const val ARG_CURRENT = "current"
        fun newInstance(currentPassword: String) = ChangePasswordFragment().apply {
            arguments = Bundle().apply { putString(ARG_CURRENT, currentPassword) }
        }
    }

    /**
     * Reads the value newInstance stored, on each access. requireArguments throws if the fragment
     * has no arguments, and a missing key gives "".
     */
    private val currentPassword: String get() = requireArguments().getString(ARG_CURRENT) ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_change_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("비밀번호 변경", showBack = false)

        val etNew = view.findViewById<EditText>(R.id.cpNew)
        val etConfirm = view.findViewById<EditText>(R.id.cpConfirm)
        val tvError = view.findViewById<TextView>(R.id.cpError)
        val btnSubmit = view.findViewById<Button>(R.id.cpSubmit)

        // Each error path turns the button back on, which undoes the disable before the request so
        // the user can retry.
        fun showError(message: String?) {
            tvError.text = message
            tvError.visibility = View.VISIBLE
            btnSubmit.isEnabled = true
        }

        btnSubmit.setOnClickListener {
            val newPassword = etNew.text.toString()
            tvError.visibility = View.GONE

            when {
                // The checks run in order and stop at the first failure, so "abc" fails on length
                // before the two entries are compared.
                newPassword.length < 8 ->
                    showError("비밀번호는 8자 이상이어야 합니다.")
                newPassword != etConfirm.text.toString() ->
                    showError("두 번 입력한 비밀번호가 다릅니다.")
                newPassword == currentPassword ->
                    showError("임시 비밀번호와 다르게 정해 주세요.")
                else -> {
                    // Disabling the button before launching keeps repeated taps from starting
                    // overlapping change requests.
                    btnSubmit.isEnabled = false
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            ImosRepository.changePassword(currentPassword, newPassword)
                            // The request can finish after the fragment is detached, so UI work is
                            // skipped when isAdded is false.
                            if (!isAdded) return@launch
                            // 헤더를 새로고침한 뒤 메인으로 이동한다.
                            (requireActivity() as MainActivity).apply {
                                this@ChangePasswordFragment.shell().refreshHeaderUser()
                                refreshOnlineState()
                                goHome()
                            }
                        } catch (e: ApiException) {
                            if (!isAdded) return@launch
                            // Network failures get a fixed message, and any other failure shows
                            // the exception's own message.
                            showError(if (e.isNetworkFailure) "서버에 연결할 수 없습니다. 네트워크를 확인해 주세요." else e.message)
                        }
                    }
                }
            }
        }
    }
}
