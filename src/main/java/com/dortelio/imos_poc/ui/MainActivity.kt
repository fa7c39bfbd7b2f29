/*
 * Hosts every screen of the app in one fragment container and implements ShellHost, so fragments
 * can drive navigation, the header and the NFC reader through this activity. Login state picks the
 * first screen. Connectivity callbacks and onStart refresh the online indicator and flush the
 * pending-record queue through SyncManager. The reader runs only while the activity is resumed and
 * no screen has suppressed it, and syncReaderMode is the one place that decides this. The logout,
 * expiry and reset paths all clear AppState and the back stack, then show LoginFragment.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.ShellHost
import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.core.UpdateChecker
import com.dortelio.imos_poc.core.UpdateInstaller
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.SyncManager
import com.dortelio.imos_poc.model.StartupAction
import com.dortelio.imos_poc.nfc.NfcReader
import kotlinx.coroutines.launch

/**
 * 단일 Activity + Fragment 컨테이너.
 * 로그인 상태에 따라 Login 또는 Home 화면을 띄운다.
 * NFC 태그는 현재 화면이 등록한 리스너로 전달한다
 * (리더 모드는 포그라운드 동안에만 등록해야 해서 onResume/onPause로 제어).
 */
class MainActivity : AppCompatActivity(), ShellHost {

    private lateinit var headerTitle: TextView
    private lateinit var headerUser: TextView
    private lateinit var headerOnline: TextView
    private lateinit var offlineBanner: TextView
    private lateinit var btnHome: TextView
    private lateinit var chatBar: View
    private lateinit var chatInput: EditText

    /**
     * Holds the current screen's handler. A null value means tags read while the reader is on are
     * dropped.
     */
    private var tagListener: ((NfcReader.TagRead) -> Unit)? = null
    /**
     * The reader is built once. Its callback reads tagListener each time a tag arrives, so screens
     * can swap listeners without recreating the reader.
     */
    private val nfcReader by lazy { NfcReader(this) { tag -> tagListener?.invoke(tag) } }

    // 포그라운드 상태 + 화면별 일시 중지. 리더 on/off를 한 곳에서만 결정한다.
    private var foreground = false
    /**
     * Set by screens through suppressTagReader. It survives pause and resume, so a suppressed
     * reader stays off after the activity comes back to the foreground.
     */
    private var readerSuppressed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before the isLoggedIn, connectivity and session accesses later in this method
        // and in the lifecycle callbacks.
        ImosRepository.init(applicationContext)

        headerTitle = findViewById(R.id.headerTitle)
        headerUser = findViewById(R.id.headerUser)
        headerOnline = findViewById(R.id.headerOnline)
        offlineBanner = findViewById(R.id.offlineBanner)
        btnHome = findViewById(R.id.btnHome)
        // Home navigation is ignored on the login screen, where no session exists.
        btnHome.setOnClickListener { if (ImosRepository.isLoggedIn) goHome() }
        headerTitle.setOnClickListener { if (ImosRepository.isLoggedIn) goHome() }
        // 사용자명: 탭 → 계정 메뉴(정보/로그아웃)
        headerUser.setOnClickListener { showUserMenu() }
        // 온라인 표시: 탭 → 대기 중 기록 재전송
        headerOnline.setOnClickListener { syncNow(manual = true) }

        // 전역 입챗: 어느 화면에서든 입력해 보낼 수 있다.
        chatBar = findViewById(R.id.chatBar)
        chatInput = findViewById(R.id.chatInput)
        findViewById<TextView>(R.id.btnChatSend).setOnClickListener { openChatbot() }
        // Returning true consumes the IME send action. Any other action falls through to the
        // default handling.
        chatInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { openChatbot(); true } else false
        }

        // Handle default back
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pops one fragment at a time and closes the activity only when the back stack is
                // empty.
                if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack()
                else finish()
            }
        })

        // Keep online indicator in sync, and push pending records whenever connectivity returns.
        ImosRepository.connectivity.onChanged = { online ->
            runOnUiThread {
                refreshOnlineState()
                if (online) syncNow(manual = false)
            }
        }

        // Only on a fresh start. On recreation the FragmentManager restores the previous fragments
        // itself.
        if (savedInstanceState == null) {
            when {
                // The expiry guard is evaluated only when logged in. If it fires, forceLogout has
                // already shown LoginFragment, so this branch does not navigate.
                ImosRepository.isLoggedIn && !guardOfflineExpiry() -> navigateTo(HomeFragment(), addToBackStack = false)
                !ImosRepository.isLoggedIn -> navigateTo(LoginFragment(), addToBackStack = false)
            }
        }
        refreshHeaderUser()
        refreshOnlineState()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so connectivity callbacks arrive only while the
        // activity is visible.
        ImosRepository.connectivity.register()
        refreshOnlineState()
        // 포그라운드 복귀 시 오프라인 세션 만료 점검 (장시간 백그라운드 후 포함)
        if (guardOfflineExpiry()) return
        // Opportunistically flush anything pending from a previous offline period.
        if (ImosRepository.isLoggedIn) syncNow(manual = false)
        // 온라인이면 새 버전을 확인한다.
        if (ImosRepository.connectivity.isOnline()) {
            // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed.
            lifecycleScope.launch { UpdateChecker.maybePrompt(this@MainActivity) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag must be set before syncReaderMode, or the reader would stay disabled.
        foreground = true
        syncReaderMode()
        UpdateInstaller.resumePending(this)
    }

    override fun onPause() {
        // The reader is disabled directly rather than through syncReaderMode, because being in the
        // background overrides any suppression state.
        foreground = false
        nfcReader.disable()
        super.onPause()
    }

    override fun onStop() {
        ImosRepository.connectivity.unregister()
        super.onStop()
    }

    override fun setTagListener(listener: ((NfcReader.TagRead) -> Unit)?) {
        tagListener = listener
    }

    /** 화면 요청에 따라 리더를 잠시 끄거나 다시 켠다. */
    override fun suppressTagReader(suppress: Boolean) {
        // Takes effect immediately only while in the foreground. Otherwise it is applied at the
        // next onResume.
        readerSuppressed = suppress
        syncReaderMode()
    }

    private fun syncReaderMode() {
        if (foreground && !readerSuppressed) nfcReader.enable() else nfcReader.disable()
    }

    override fun navigateTo(fragment: Fragment, addToBackStack: Boolean) {
        // replace removes the current fragment from the container. The back stack entry, when
        // added, has no name.
        val tx = supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment)
        if (addToBackStack) tx.addToBackStack(null)
        tx.commit()
    }

    override fun setHeader(title: String, showBack: Boolean) {
        headerTitle.text = title
        // INVISIBLE rather than GONE keeps the button's layout space, so the title does not shift.
        btnHome.visibility = if (showBack) View.VISIBLE else View.INVISIBLE
    }

    override fun refreshHeaderUser() {
        val user = AppState.currentUser
        if (user == null) {
            headerUser.visibility = View.GONE
        } else {
            headerUser.visibility = View.VISIBLE
            headerUser.text = "${user.name} ▾"   // 탭 가능함을 암시
        }
        // The global chat input is available only while a user is signed in.
        chatBar.visibility = if (user == null) View.GONE else View.VISIBLE
    }

    private fun openChatbot() {
        val text = chatInput.text.toString().trim()
        chatInput.setText("")
        // IME 내리기
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(chatInput.windowToken, 0)
        // Blank input such as "  " trims to empty and passes null, so the sheet opens with no
        // initial message.
        ChatbotSheetFragment.newInstance(text.ifBlank { null })
            .show(supportFragmentManager, "chatbot")
    }

    // ── 사용자/계정 메뉴 ──

    private fun showUserMenu() {
        // The menu does nothing when no user is set.
        val user = AppState.currentUser ?: return
        val site = user.siteName ?: "전 사이트"
        // Shows totalCount, while the header and the logout prompt use retryableCount. The two
        // figures can differ.
        val pending = ImosRepository.pending.totalCount()
        val info = buildString {
            append("${user.name} · ${user.roleLabel}\n")
            append("소속: $site\n")
            append("아이디: ${user.loginId ?: "-"}")
            if (pending > 0) append("\n전송 대기: ${pending}건")
        }
        UiSupport.showBig(AlertDialog.Builder(this)
            .setTitle("계정")
            .setMessage(info)
            .setNeutralButton("로그아웃") { _, _ -> confirmLogout() }
            .setNegativeButton("닫기", null))
    }

    private fun confirmLogout() {
        // Only retryable records trigger the warning text. Logging out does not discard them.
        val pending = ImosRepository.pending.retryableCount()
        val message = if (pending > 0)
            "전송하지 못한 기록 ${pending}건이 있습니다.\n로그아웃해도 기록은 단말에 남아 다음 로그인 때 전송됩니다."
        else "로그아웃할까요?"
        UiSupport.showBig(AlertDialog.Builder(this)
            .setTitle("로그아웃")
            .setMessage(message)
            .setPositiveButton("로그아웃") { _, _ -> logout() }
            .setNegativeButton("취소", null))
    }

    /**
     * resetToLogin runs only after the suspending repository logout finishes inside the coroutine.
     */
    fun logout() {
        lifecycleScope.launch {
            ImosRepository.logout()
            resetToLogin()
        }
    }

    /**
     * 오프라인 재진입 허용 기간이 만료됐으면 강제 로그아웃시킨다.
     * onCreate·onStart에서 호출된다.
     * 반환값: 만료되어 로그아웃 처리를 진행했으면 true.
     */
    fun guardOfflineExpiry(): Boolean {
        // When the session has not expired, the caller continues its normal path.
        if (!ImosRepository.offlineSessionExpired) return false
        forceLogout("마지막 로그인 후 사용 가능 시간이 지났습니다. 네트워크가 연결된 곳에서 다시 로그인해 주세요.")
        return true
    }

    /** 세션을 지우고 로그인 화면으로 돌아간 뒤 [reason]을 안내한다. */
    fun forceLogout(reason: String) {
        // Clears the session directly without calling ImosRepository.logout. The toast is shown
        // after the login screen is in place.
        ImosRepository.session.clear()
        resetToLogin()
        android.widget.Toast.makeText(this, reason, android.widget.Toast.LENGTH_LONG).show()
    }

    private fun resetToLogin() {
        // AppState is cleared first, so refreshHeaderUser below sees no user and hides the name
        // label and the chat bar.
        AppState.clearAll()
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigateTo(LoginFragment(), addToBackStack = false)
        refreshHeaderUser()
    }

    fun refreshOnlineState() {
        val online = ImosRepository.connectivity.isOnline()
        val pending = ImosRepository.pending.retryableCount()
        if (online) {
            // For example, online with 3 retryable records shows "● 전송 대기 3". With none, it shows
            // "● 온라인".
            headerOnline.text = if (pending > 0) "● 전송 대기 $pending" else "● 온라인"
            headerOnline.setTextColor(ContextCompat.getColor(this, R.color.imos_online))
            offlineBanner.visibility = View.GONE
        } else {
            // 동기화만 못할 뿐, 작업은 그대로 진행된다.
            headerOnline.text = "● 오프라인"
            headerOnline.setTextColor(ContextCompat.getColor(this, R.color.imos_offline))
            offlineBanner.visibility = View.VISIBLE
            offlineBanner.text = if (pending > 0)
                "오프라인 — 기록 ${pending}건이 전송 대기 중입니다. 작업은 그대로 진행할 수 있습니다."
                else "오프라인 — 작업은 그대로 진행할 수 있습니다. 기록은 통신 복구 시 전송됩니다."
        }
    }

    /** Try to flush the pending-sync queue. Silent unless [manual] or it actually flushed something. */
    fun syncNow(manual: Boolean) {
        // Checked before launching, so a logged-out user causes no coroutine and no toast, even on
        // a manual tap.
        if (!ImosRepository.isLoggedIn) return
        lifecycleScope.launch {
            // 재전송할 기록이 없으면 명시적 탭이 아닌 한 네트워크도 토스트도 없다.
            if (ImosRepository.pending.retryableCount() == 0 && !manual) return@launch
            if (!ImosRepository.connectivity.isOnline()) {
                if (manual) android.widget.Toast.makeText(this@MainActivity, "오프라인 상태입니다", android.widget.Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Runs inside lifecycleScope, so the sync is cancelled if the activity is destroyed.
            val result = SyncManager.sync()
            // Refreshed after the sync so the header's pending count reflects what was sent.
            refreshOnlineState()
            // Toast priority: any sent records win, even if some were rejected. For example, sent
            // 0 and rejected 2 on a manual tap gives the rejected message, while sent 0 and
            // rejected 2 automatically shows nothing.
            if (result.sent > 0) {
                android.widget.Toast.makeText(
                    this@MainActivity, "대기 기록 ${result.sent}건을 전송했습니다",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else if (manual && result.rejected > 0) {
                android.widget.Toast.makeText(
                    this@MainActivity, "전송하지 못한 기록 ${result.rejected}건이 있습니다",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else if (manual) {
                android.widget.Toast.makeText(this@MainActivity, "전송할 기록이 없습니다", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    // --- 공용 도우미 ---

    /** 홈으로 복귀. 스택을 비운다. */
    fun goHome() {
        // Empties the stack so Home becomes the root and back from Home finishes the activity.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigateTo(HomeFragment(), addToBackStack = false)
    }

    /** 결과 화면: 백스택 비운 뒤 홈 위에 [fragment]를 얹는다 — 뒤로가기/홈버튼이 홈으로 이어진다. */
    fun navigateToResult(fragment: Fragment) {
        // Home is placed without a back entry and the result is pushed above it, so popping the
        // result returns to Home.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigateTo(HomeFragment(), addToBackStack = false)
        navigateTo(fragment, addToBackStack = true)
    }

    /** 같은 작업을 반복: 장비 태그 화면부터 다시 시작한다. */
    fun restartStartupFlow() {
        // Keeps the previous flow's action, or uses StartupAction.ON when no flow exists. A new
        // StartupFlow discards the rest of the old flow's progress.
        val action = AppState.startupFlow?.action ?: StartupAction.ON
        AppState.startupFlow = StartupFlow(action)
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Added to the back stack, so back pops this screen after the stack has been emptied.
        navigateTo(StartupTagFragment.newInstance(TagStage.EQUIPMENT), addToBackStack = true)
    }
}
