/*
 * Lists the users of one site, lets the operator revoke or restore each account after a
 * confirmation dialog, and registers new field users through an input dialog. onViewCreated takes
 * the cached sites, picks the first one, and calls load. load fetches that site's users into
 * users, and render rebuilds listContainer with one row per user from buildRow. toggle and
 * createUser change data on the server in the view lifecycle scope and then call load again, so
 * the list always shows server state rather than local edits. listContainer must be assigned
 * before load or showMessage runs.
 */
package com.dortelio.imos_poc.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.CreateSiteUserRequest
import com.dortelio.imos_poc.data.net.SiteDto
import com.dortelio.imos_poc.data.net.UserDto
import com.dortelio.imos_poc.model.Permission

import kotlinx.coroutines.launch

/**
 * 현장 사용자 관리 — 선택한 사이트의 사용자를 보고, 계정을 **회수(비활성화)/복구**하거나
 * 신규 등록(FIELD_MANAGER / FIELD_USER)한다.
 */
class UserManagementFragment : Fragment() {

    /**
     * Spinner positions index straight into this list, so its order must match the adapter built
     * from sites.map.
     */
    private var sites: List<SiteDto> = emptyList()
    /**
     * This is null only when the cache is empty; load then shows a message, and showAddUserDialog
     * opens nothing.
     */
    private var selectedSite: SiteDto? = null
    /**
     * This holds the last list loaded for selectedSite and is read only by render.
     */
    private var users: List<UserDto> = emptyList()
    /**
     * This is assigned in onViewCreated before the first load; showMessage or render would throw
     * if called earlier.
     */
    private lateinit var listContainer: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_user_management, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("현장 사용자 관리", showBack = true)
        listContainer = view.findViewById(R.id.userList)

        // 캐시된 사이트 목록을 그대로 쓴다.
        sites = ImosRepository.cachedSites
        // The first site is the default; an empty cache gives null here.
        selectedSite = sites.firstOrNull()

        updateHeader(view)
        val selector = view.findViewById<Spinner>(R.id.siteSelector)
        // With zero or one site there is nothing to choose, so the spinner is hidden and the
        // default site stays selected.
        if (sites.size <= 1) selector.visibility = View.GONE else {
            selector.adapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_dropdown_item, sites.map { it.name },
            )
            selector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // The header is updated before the request, so the title already names the new
                    // site while its users load.
                    selectedSite = sites[pos]; updateHeader(requireView()); load()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        view.findViewById<Button>(R.id.btnAddUser).setOnClickListener { showAddUserDialog() }

        // 작업로그 열람 권한이 있으면 작업로그로 바로 이동하는 버튼을 보인다.
        val btnWorkLog = view.findViewById<Button>(R.id.btnViewLog)
        // Visibility is decided once per view creation and is not rechecked later.
        btnWorkLog.visibility = if (ImosRepository.can(Permission.WORKLOG)) View.VISIBLE else View.GONE
        btnWorkLog.setOnClickListener { shell().navigateTo(WorkLogFragment()) }

        load()
    }

    /**
     * Example: site "A" gives "A · 등록된 사용자"; with no site, listOfNotNull drops the null and only
     * the label remains.
     */
    private fun updateHeader(view: View) {
        view.findViewById<TextView>(R.id.userHeader).text = listOfNotNull(
            selectedSite?.name,
            "등록된 사용자",
        ).joinToString(" · ")
    }

    private fun load() {
        // showMessage returns Unit, so this one line both shows the text and leaves load.
        val site = selectedSite ?: return showMessage("담당 사이트가 없습니다 — 관리자에게 문의해 주세요")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // site was captured before the suspension, so the check below compares it with
                // whatever is selected once the reply arrives.
                val loaded = ImosRepository.siteUsers(site.id)
                // A reply for a site that is no longer selected is dropped.
                if (site != selectedSite) return@launch
                users = loaded
                // users is stored even when the fragment is detached, but rows are built only
                // while it is still added.
                if (isAdded) render()
            } catch (e: ApiException) {
                // The request may finish after the fragment is detached, so the UI is touched only
                // while it is still added, and only for the site still selected.
                if (!isAdded || site != selectedSite) return@launch
                // Network failures replace the list with an offline notice; every other API error
                // goes to the shared handler.
                if (e.isNetworkFailure) showMessage("오프라인 상태입니다 — 사용자 관리는 통신이 되는 곳에서 진행해 주세요")
                else UiSupport.handleApiError(this@UserManagementFragment, e, "사용자 조회 실패")
            }
        }
    }

    private fun showMessage(message: String) {
        // The list is cleared and holds only this gray line; it is used for no site, no users and
        // offline.
        listContainer.removeAllViews()
        listContainer.addView(TextView(requireContext()).apply {
            text = message
            UiSupport.imosTextSize(this, R.dimen.text_body)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.imos_gray))
        })
    }

    private fun render() {
        listContainer.removeAllViews()
        // An empty reply shows a notice instead of an empty list.
        if (users.isEmpty()) return showMessage("등록된 사용자가 없습니다")
        users.forEach { listContainer.addView(buildRow(it)) }
    }

    private fun buildRow(user: UserDto): View {
        // The row is inflated against listContainer for its layout params but not attached; render
        // adds it.
        val row = layoutInflater.inflate(R.layout.view_user_row, listContainer, false)
        row.findViewById<TextView>(R.id.userName).text = user.name
        // A null roleLabel is dropped, leaving only the loginId.
        row.findViewById<TextView>(R.id.userRole).text = listOfNotNull(user.roleLabel, user.loginId)
            .joinToString(" · ")

        val status = row.findViewById<TextView>(R.id.userStatus)
        val toggle = row.findViewById<Button>(R.id.btnToggle)
        // active picks the chip text, chip colors and the toggle label together, so the button
        // always offers the opposite state.
        if (user.active) {
            status.text = "사용 중"
            status.setBackgroundResource(R.drawable.bg_chip_green)
            status.setTextColor(color(R.color.imos_green))
            toggle.text = "회수"
            toggle.setTextColor(color(R.color.imos_red))
        } else {
            status.text = "회수됨"
            status.setBackgroundResource(R.drawable.bg_chip_gray)
            status.setTextColor(color(R.color.imos_gray))
            toggle.text = "복구"
            toggle.setTextColor(color(R.color.imos_navy))
        }
        // The listener captures this row's snapshot of user; the reload after a toggle rebuilds
        // the rows with fresh snapshots.
        toggle.setOnClickListener { confirmToggle(user) }
        return row
    }

    /** 회수/복구 전에 확인 다이얼로그를 띄운다. */
    private fun confirmToggle(user: UserDto) {
        val revoking = user.active   // 사용 중인 계정을 → 회수
        val message = if (revoking) {
            "${user.name} 님의 계정을 회수할까요?\n회수하면 즉시 로그인할 수 없고, 사용 중인 단말의 세션도 끊깁니다.\n" +
                "(등록 이력과 과거 작업 기록은 그대로 남습니다)"
        } else {
            "${user.name} 님의 계정을 다시 사용할 수 있게 할까요?"
        }
        // The dialog only calls toggle when the positive button is pressed; cancel does nothing.
        UiSupport.showBig(AlertDialog.Builder(requireContext())
            .setTitle(if (revoking) "회수" else "복구")
            .setMessage(message)
            .setPositiveButton(if (revoking) "회수" else "복구") { _, _ -> toggle(user) }
            .setNegativeButton("취소", null))
    }

    private fun toggle(user: UserDto) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The server flips the account state; the client does not send which state it
                // wants.
                ImosRepository.toggleSiteUser(user.id)
                if (!isAdded) return@launch
                // 결과를 알리고 목록을 서버에서 다시 받는다.
                UiSupport.toast(this@UserManagementFragment, if (user.active) "회수했습니다" else "복구했습니다")
                load()
            } catch (e: ApiException) {
                // Errors are shown only while the fragment is still added.
                if (isAdded) UiSupport.handleApiError(this@UserManagementFragment, e, "변경 실패")
            }
        }
    }

    // ── 사용자 등록 ─────────────────────────────────────────────────────────

    private fun showAddUserDialog() {
        // A null parent is used because the dialog, not this view, hosts the layout.
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_user, null)
        val nameInput = dialogView.findViewById<EditText>(R.id.inputName)
        val loginIdInput = dialogView.findViewById<EditText>(R.id.inputLoginId)
        val passwordInput = dialogView.findViewById<EditText>(R.id.inputPassword)
        val roleGroup = dialogView.findViewById<RadioGroup>(R.id.roleGroup)
        val site = selectedSite ?: return

        val dlg = AlertDialog.Builder(requireContext())
            .setTitle("사용자 등록 — ${site.name}")
            .setView(dialogView)
            .setPositiveButton("등록", null)
            .setNegativeButton("취소", null)
            .create()
        dlg.show()
        UiSupport.enlarge(dlg)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = nameInput.text.toString().trim()
            val loginId = loginIdInput.text.toString().trim()
            val password = passwordInput.text.toString()
            // The checks run in order, so only the first empty field is reported; the password is
            // not trimmed, so spaces stay in it.
            when {
                name.isEmpty() -> UiSupport.toast(this, "이름을 입력하세요")
                loginId.isEmpty() -> UiSupport.toast(this, "로그인 아이디를 입력하세요")
                password.isEmpty() -> UiSupport.toast(this, "임시 비밀번호를 입력하세요")
                else -> {
                    // 등록 가능한 역할은 FIELD_MANAGER/FIELD_USER 두 가지.
                    val role = if (roleGroup.checkedRadioButtonId == R.id.addRoleManager)
                        "FIELD_MANAGER" else "FIELD_USER"
                    createUser(
                        CreateSiteUserRequest(
                            name = name,
                            loginId = loginId,
                            password = password,
                            role = role,
                            siteId = site.id,
                        ),
                        password = password,
                        dialog = dlg,
                    )
                }
            }
        }
    }

    private fun createUser(request: CreateSiteUserRequest, password: String, dialog: AlertDialog) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val created = ImosRepository.createSiteUser(request)
                if (!isAdded) return@launch
                // The dialog is closed only on success; on failure it stays open with its input so
                // the user can correct and retry.
                dialog.dismiss()
                // 아이디와 임시 비밀번호를 보여 주고 본인에게 전달하라고 안내한다.
                showIssuedPassword(created, request.loginId, password)
                load()
            } catch (e: ApiException) {
                if (isAdded) UiSupport.handleApiError(this@UserManagementFragment, e, "등록 실패")
            }
        }
    }

    private fun showIssuedPassword(user: UserDto, loginId: String, password: String) {
        // setCancelable(false) means only the two buttons close this dialog, so the password
        // cannot be dismissed by an outside tap.
        UiSupport.showBig(AlertDialog.Builder(requireContext())
            .setTitle("${user.name} 님 계정 발급")
            .setMessage(
                "아이디\n$loginId\n\n임시 비밀번호\n$password\n\n" +
                    "본인에게 아이디와 임시 비밀번호를 전달하세요.\n첫 로그인에서 새 비밀번호를 반드시 정하게 됩니다."
            )
            .setPositiveButton("복사") { _, _ ->
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
                // The clip holds "loginId / password" as plain text.
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("임시 비밀번호", "$loginId / $password")
                )
                UiSupport.toast(this@UserManagementFragment, "아이디와 임시 비밀번호를 복사했습니다")
            }
            .setNegativeButton("닫기", null)
            .setCancelable(false))
    }

    /**
     * requireContext throws if the fragment is not attached, so this is only safe to call while it
     * is added.
     */
    private fun color(colorRes: Int) = ContextCompat.getColor(requireContext(), colorRes)
}
