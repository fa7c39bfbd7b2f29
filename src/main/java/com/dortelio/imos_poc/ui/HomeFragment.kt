/*
 * Builds the home screen for the signed-in user: a greeting line, a company/site/role line, and
 * one action card for each permission the repository grants. onViewCreated sends the user to the
 * login screen if no one is signed in. Otherwise it draws everything from cached state and then,
 * when online, refreshes master data in the background and redraws. Each card runs a closure on
 * click. The startup cards first store a new StartupFlow in AppState and then open the tag screen.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.UserDto
import com.dortelio.imos_poc.model.Permission
import com.dortelio.imos_poc.model.StartupAction

import kotlinx.coroutines.launch

/**
 * 홈 — 로그인한 사용자의 권한에 따라 보여줄 카드가 달라집니다.
 */
class HomeFragment : Fragment() {

    /**
     * One home card, with its title and subtitle, the color of its accent strip, and the closure
     * that the card's click listener calls.
     */
    private data class Action(
        val title: String,
        val subtitle: String,
        val accentColor: Int,
        val onClick: () -> Unit,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        /**
         * The header is set before the user check, so it is already in place even on the path that
         * redirects to login.
         */
        shell(this).setHeader("크린케어 홈", false)
        shell(this).refreshHeaderUser()

        val user = AppState.currentUser
        if (user == null) {
            shell(this).navigateTo(LoginFragment(), false)
            return
        }

        /**
         * Drawn at once from cached state, so the screen is filled before any network refresh
         * finishes.
         */
        renderHeader(view, user)
        render(view)
        refreshMasterIfOnline(view)
    }

    /** 온라인이면 마스터 데이터를 백그라운드로 최신화. */
    private fun refreshMasterIfOnline(view: View) {
        if (!ImosRepository.connectivity.isOnline()) return
        // Runs in the view's lifecycle scope, so the refresh is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                ImosRepository.refreshMaster()
                // The fragment may have been detached while refreshMaster was suspended. Touching
                // the view or activity after that would fail, so everything is redrawn only while
                // it is still added.
                if (isAdded) {
                    AppState.currentUser?.let { renderHeader(view, it) }
                    render(view)
                    shell(this@HomeFragment).refreshHeaderUser()
                }
            } catch (e: ApiException) {
                // Only auth failures force a logout. Any other ApiException is ignored, and the
                // screen keeps the cached content.
                if (isAdded && e.isAuthFailure()) (requireActivity() as MainActivity).forceLogout(e.message)
            }
        }
    }

    private fun renderHeader(view: View, user: UserDto) {
        view.findViewById<TextView>(R.id.homeGreeting).text = "안녕하세요, ${user.name}님"
        // A non-empty siteNames list wins, for example ["A", "B"] gives "A · B". A null or empty
        // list falls back to the single siteName.
        val site = user.siteNames?.takeIf { it.isNotEmpty() }?.joinToString(" · ") ?: user.siteName
        // listOfNotNull drops missing parts. With a null company, site "A" and role "R", the line
        // reads "A / R".
        view.findViewById<TextView>(R.id.homeRoleLabel).text =
            listOfNotNull(user.companyName, site, user.roleLabel).joinToString(" / ")
    }

    private fun render(view: View) {
        val container = view.findViewById<LinearLayout>(R.id.homeCards)
        // Cleared first because render runs again after a refresh. Without this, the cards would
        // be added twice.
        container.removeAllViews()
        val actions = actionsForPermissions()
        if (actions.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                text = "사용할 수 있는 기능이 없습니다. 관리자에게 권한을 문의해 주세요."
                setTextColor(color(R.color.imos_gray))
                UiSupport.imosTextSize(this, R.dimen.text_body)
            }
            container.addView(empty)
            return
        }
        actions.forEach { action -> container.addView(buildCard(container, action)) }
    }

    /**
     * The cards appear in this fixed order. startup:execute adds two cards, ON and OFF, and each
     * other permission adds at most one.
     */
    private fun actionsForPermissions(): List<Action> {
        val green = color(R.color.imos_green)
        val navy = color(R.color.imos_navy)
        val gold = color(R.color.imos_gold)
        val actions = mutableListOf<Action>()
        if (ImosRepository.can(Permission.STARTUP)) {
            actions += Action("시동 ON", "청소 작업을 시작합니다", green) { startStartupFlow(StartupAction.ON) }
            actions += Action("시동 OFF", "작업을 종료합니다", navy) { startStartupFlow(StartupAction.OFF) }
        }
        if (ImosRepository.can(Permission.INSPECTION))
            actions += Action("점검 시작", "장비 점검을 진행합니다", gold) { shell(this).navigateTo(InspectionTagFragment()) }
        if (ImosRepository.can(Permission.USERS))
            actions += Action("현장 사용자 관리", "사용자 등록 · 회수", navy) { shell(this).navigateTo(UserManagementFragment()) }
        if (ImosRepository.can(Permission.EQUIPMENT_MANAGE))
            actions += Action("NFC 태그 등록", "장비를 찾아 태그를 붙입니다", gold) { shell(this).navigateTo(TagRegisterFragment()) }
        if (ImosRepository.can(Permission.WORKLOG))
            actions += Action("작업 로그", "시동 기록 조회", navy) { shell(this).navigateTo(WorkLogFragment()) }
        return actions
    }

    private fun buildCard(parent: ViewGroup, action: Action): View {
        // Inflated without attaching, so the parent's layout params apply. The caller adds the
        // card itself.
        val card = layoutInflater.inflate(R.layout.view_action_card, parent, false)
        card.findViewById<TextView>(R.id.cardTitle).text = action.title
        card.findViewById<TextView>(R.id.cardSubtitle).text = action.subtitle
        card.findViewById<View>(R.id.cardAccent).setBackgroundColor(action.accentColor)
        card.setOnClickListener { action.onClick() }
        return card
    }

    private fun startStartupFlow(action: StartupAction) {
        // Replaces any earlier flow in the shared AppState before the equipment tag stage opens.
        AppState.startupFlow = StartupFlow(action)
        shell(this).navigateTo(StartupTagFragment.newInstance(TagStage.EQUIPMENT))
    }

    private fun color(resId: Int) = ContextCompat.getColor(requireContext(), resId)
}
