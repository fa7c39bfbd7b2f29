/*
 * Runs one of three startup steps (equipment tag, charger tag, key send), chosen by the stage
 * argument. In the two tagging stages, a tag read comes from the shell's tag listener or from a
 * demo tap and goes through onNfcTag into proceed. proceed calls the matching StartupFlow method
 * and then routes on nextStep. In the key-send stage, the command is written to the HCE service's
 * SharedPreferences when the view is created, and the fragment waits for HceEvents to report the
 * send, which then runs completeKeySend. Listeners are registered in onResume and removed in
 * onPause, and the flags busy and keySent stop the same action from running twice.
 */
package com.dortelio.imos_poc.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.demo.DemoTag
import com.dortelio.imos_poc.model.StartupAction
import com.dortelio.imos_poc.nfc.CarStartApduService
import com.dortelio.imos_poc.nfc.HceEvents
import com.dortelio.imos_poc.nfc.NfcReader

import kotlinx.coroutines.launch

/**
 * 시동 절차의 태그 화면 — 장비 태깅 / 충전기 태깅 / 키 전송 3단계를 한 클래스에서
 * [TagStage] 로 분기 처리한다.
 *
 * 태깅 단계는 [NfcReader] 를, 키 전송 단계는 HCE 를 사용한다. 단계마다 태그 스캔
 * 결과는 [StartupFlow] 에 누적되어 키 전송 단계의 텍스트에 반영된다.
 */
class StartupTagFragment : Fragment() {

    /**
     * newInstance stores the stage as its enum name, which the stage getter parses back with
     * valueOf, so a fragment built any other way throws on first access.
     */
    companion object {
        private const val ARG_STAGE = "stage"
        fun newInstance(stage: TagStage) = StartupTagFragment().apply {
            arguments = Bundle().apply { putString(ARG_STAGE, stage.name) }
        }
    }

    /**
     * The stage is read from the arguments on every access rather than cached, so it stays the
     * same across fragment re-creation.
     */
    internal val stage: TagStage get() = TagStage.valueOf(requireArguments().getString(ARG_STAGE)!!)
    /**
     * This reads the global session on each access, so once completeKeySend sets it to null, later
     * calls that start with `flow ?: return` do nothing.
     */
    private val flow get() = AppState.startupFlow

    /**
     * busy blocks a second tag while a tag request is in flight. It is cleared on ApiException and
     * in onResume, but not after a successful request, which navigates away.
     */
    private var busy = false
    // 마지막으로 읽은 태그 — 오류 처리 시 태그 기록을 함께 넘긴다.
    private var lastRead: NfcReader.TagRead? = null

    /**
     * onHceSent is posted through this main-looper handler so that fragment and view work runs on
     * the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /** 키 전송 명령을 이미 처리했는지 여부. */
    private var keySent = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_startup_tag, container, false)

    /**
     * With no session the user is sent home. Expiry is not checked at the equipment stage, only at
     * the later stages.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val session = flow
        if (session == null) {
            (requireActivity() as MainActivity).goHome(); return
        }
        // 장비 태깅 단계를 제외한 단계에서만 세션 만료를 확인한다.
        if (stage != TagStage.EQUIPMENT && session.isExpired) { handleExpiry(); return }

        val action = session.action
        val stepBar = view.findViewById<StepProgressBar>(R.id.stepBar)
        val stepChip = view.findViewById<TextView>(R.id.stepChip)
        val title = view.findViewById<TextView>(R.id.tagTitle)
        val subtitle = view.findViewById<TextView>(R.id.tagSubtitle)
        val image = view.findViewById<ImageView>(R.id.tagImage)

        // The step bar index is 0, 1 or 2 out of 3, matching the 1/3, 2/3 and 3/3 shown in the
        // header.
        when (stage) {
            TagStage.EQUIPMENT -> {
                image.setImageResource(R.drawable.img_nfc_equipment)
                shell().setHeader("${action.label} · 1/3", true)
                stepBar.setProgress(0, 3)
                stepChip.text = "① 장비 태깅"
                title.text = "장비 운전대 옆 NFC Tag에 휴대폰을 대주세요"
                subtitle.text = "등록된 장비인지 확인 후 진행됩니다"
            }
            TagStage.CHARGER -> {
                image.setImageResource(R.drawable.img_nfc_charger)
                shell().setHeader("${action.label} · 2/3", true)
                stepBar.setProgress(1, 3)
                stepChip.text = "② 충전기 태깅"
                title.text = "충전기의 NFC Tag에 휴대폰을 대주세요"
                subtitle.text = "이 장비의 충전기인지 확인 후 진행됩니다"
            }
            TagStage.KEY_SEND -> {
                shell().setHeader("${action.label} · 3/3", true)
                stepBar.setProgress(2, 3)
                val isStart = action == StartupAction.ON
                stepChip.text = "③ ${action.label}"
                title.text = "장비 옆에 휴대폰을 대주세요"
                view.findViewById<TextView>(R.id.recordingNote).visibility = View.VISIBLE
                subtitle.text = if (isStart) "휴대폰을 대면 시동이 켜집니다" else "휴대폰을 대면 시동이 꺼집니다"

                // 키 전송 단계는 태그를 읽는 게 아니라 HCE 로 명령을 내보내는 단계다.
                // 태그 이미지 대신 전원 아이콘을 작게 보여준다.
                val size = resources.getDimensionPixelSize(R.dimen.tag_icon_size)
                // The layout params are assigned back to the view so the new width and height take
                // effect.
                val lp = image.layoutParams
                lp.width = size; lp.height = size
                image.layoutParams = lp
                image.setImageResource(R.drawable.ic_power)
                image.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        if (isStart) R.color.imos_green else R.color.imos_navy
                    )
                )

                // The command is armed as soon as the view exists, before onResume registers the
                // send callback.
                armHce(action)
            }
        }

        setupNotice(view, session)

        // 직전에 읽었던 태그 정보를 화면에 함께 보여준다.
        showScannedTag(view, session)
    }

    /** UID + (있으면) 태그 텍스트. */
    private fun tagLabel(tag: NfcReader.TagRead): String =
        listOfNotNull(
            "읽은 태그  ${tag.uid}",
            tag.text?.let { "태그 기록  $it" }
        ).joinToString("\n")

    /**
     * At KEY_SEND with both UIDs present, the text has two lines, "장비 …" then "충전기 …". If neither
     * UID is set, the list is empty, takeIf gives null and the view is hidden.
     */
    private fun showScannedTag(view: View, session: StartupFlow) {
        val text = when (stage) {
            TagStage.EQUIPMENT -> session.equipmentTagUid?.let { "읽은 태그  $it" }
            TagStage.CHARGER -> session.chargerTagUid?.let { "읽은 태그  $it" }
            TagStage.KEY_SEND -> {
                val equipment = session.equipmentTagUid?.let { "장비  $it" }
                val charger = session.chargerTagUid?.let { "충전기  $it" }
                listOfNotNull(equipment, charger).takeIf { it.isNotEmpty() }?.joinToString("\n")
            }
        }
        val tagUidText = view.findViewById<TextView>(R.id.tagUidText)
        if (text == null) tagUidText.visibility = View.GONE
        else { tagUidText.visibility = View.VISIBLE; tagUidText.text = text }
    }

    /** 단계마다 해당하는 안내 문구를 " · " 로 이어 한 줄로 보여준다. */
    private fun setupNotice(view: View, session: StartupFlow) {
        val notice = view.findViewById<TextView>(R.id.stageNotice)
        val parts = mutableListOf<String>()
        // The NFC warning is skipped at KEY_SEND because that stage sends by HCE instead of
        // reading tags.
        if (stage != TagStage.KEY_SEND && !NfcReader.isAvailable(requireContext())) {
            parts += "이 기기에서 NFC 를 사용할 수 없습니다"
        }
        if (session.offline) parts += "오프라인 진행 중 — 기록은 통신 복구 시 전송됩니다"
        // 태깅 생략 안내는 장비 태깅 단계를 제외한 단계에서 보여준다.
        if (stage != TagStage.EQUIPMENT) session.skipNotice()?.let { parts += it }
        // 시연 모드 안내.
        DemoTag.notice()?.let { parts += it }

        if (parts.isEmpty()) {
            notice.visibility = View.GONE
        } else {
            notice.visibility = View.VISIBLE
            notice.text = parts.joinToString(" · ")
            // Any click listener on the notice is cleared whenever it is shown.
            notice.setOnClickListener(null)
        }
    }

    /**
     * A read that arrives after the fragment is detached is dropped. Otherwise the label is shown
     * at once, and the read is kept so its text can go to the error handler.
     */
    private fun onNfcTag(tag: NfcReader.TagRead) {
        if (!isAdded) return
        // 읽은 태그 정보를 바로 표시한다.
        view?.findViewById<TextView>(R.id.tagUidText)?.apply {
            visibility = View.VISIBLE
            text = tagLabel(tag)
        }
        lastRead = tag
        proceed(tag.uid)
    }

    private fun proceed(uid: String) {
        val session = flow ?: return
        // The busy check and set both run on the caller's thread before the coroutine starts, so a
        // second tag arriving during the request returns here.
        if (busy) return
        busy = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                when (stage) {
                    TagStage.EQUIPMENT -> session.tagEquipment(uid)
                    TagStage.CHARGER -> session.tagCharger(uid)
                    // KEY_SEND never reaches navigation from this path.
                    TagStage.KEY_SEND -> return@launch   // 키 전송은 HCE 콜백이 담당
                }
                // The fragment may have been detached while the tag call was suspended, so it is
                // checked again before navigating.
                if (!isAdded) return@launch
                navigateToNext(session)
            } catch (e: ApiException) {
                busy = false
                // The scanned UID and any text recorded on the tag are passed with the error.
                if (isAdded) UiSupport.handleApiError(this@StartupTagFragment, e, "태그 오류", uid, lastRead?.text)
            }
        }
    }

    /** nextStep 에 따라 다음 단계로 이동한다. */
    private fun navigateToNext(session: StartupFlow) {
        // Any nextStep value not listed here means the procedure has nothing left to do, so the
        // user gets a toast and is sent home.
        when (session.nextStep) {
            StartupFlow.STEP_CHARGER_TAG -> shell().navigateTo(newInstance(TagStage.CHARGER))
            StartupFlow.STEP_EQUIPMENT_PRECHECK -> shell().navigateTo(
                StartupPrecheckFragment.newInstance(PrecheckStage.EQUIPMENT)
            )
            StartupFlow.STEP_KEY_SEND -> shell().navigateTo(newInstance(TagStage.KEY_SEND))
            StartupFlow.STEP_CHARGER_PRECHECK -> shell().navigateTo(
                StartupPrecheckFragment.newInstance(PrecheckStage.CHARGER)
            )
            else -> { UiSupport.toast(this, "절차가 이미 완료되었습니다"); (requireActivity() as MainActivity).goHome() }
        }
    }

    override fun onResume() {
        super.onResume()
        when (stage) {
            TagStage.EQUIPMENT, TagStage.CHARGER -> {
                busy = false
                shell().setTagListener { onNfcTag(it) }
            }
            TagStage.KEY_SEND -> {
                // The shell's tag reader is suppressed for as long as this stage waits for the HCE
                // send, and onPause turns it back on.
                shell().suppressTagReader(true)
                // The send callback is global and is replaced on each resume, so only the resumed
                // fragment receives it.
                HceEvents.onCommandSent = { uiHandler.post { onHceSent() } }
            }
        }
        armDemoTap()
    }

    /**
     * onPause undoes each registration made in onResume, including the demo tap armed on the view.
     */
    override fun onPause() {
        when (stage) {
            TagStage.EQUIPMENT, TagStage.CHARGER -> shell().setTagListener(null)
            TagStage.KEY_SEND -> {
                HceEvents.onCommandSent = null
                shell().suppressTagReader(false)
            }
        }
        view?.let { DemoTag.disarmTap(it) }
        super.onPause()
    }

    private fun armDemoTap() {
        val session = flow ?: return
        // The demo tap action reads the stage each time it fires, so one action serves all three
        // stages.
        view?.let { DemoTag.armTap(it, ArmDemoTapAction(this, requireContext(), session)) }
    }

    /** 시연용으로 고른 태그를 [onNfcTag] 경로로 넘긴다. 태그가 없으면 안내만 띄운다. */
    internal fun useDemoTag(tag: NfcReader.TagRead?, what: String) {
        // A null demo tag means none was available for this stage, so only a toast is shown.
        if (tag == null) {
            UiSupport.toast(this, "시연: 이 계정에서 볼 수 있는 $what 태그가 없습니다")
            return
        }
        onNfcTag(tag)
    }

    /** HCE 명령 전송이 끝났을 때 호출된다. */
    internal fun onHceSent() {
        // keySent is checked here and again in completeKeySend, so a repeated HCE callback is
        // ignored.
        if (!isAdded || keySent) return
        completeKeySend()
    }

    private fun completeKeySend() {
        val session = flow ?: return
        if (keySent) return
        if (session.isExpired) { handleExpiry(); return }
        // keySent is set before the coroutine launches, and the HCE command is reset to CMD_NONE
        // at once, so only one completion request is started.
        keySent = true
        disarmHce()
        // The label is captured before the global session is cleared.
        val actionLabel = session.action.label
        viewLifecycleOwner.lifecycleScope.launch {
            val result = try {
                session.completeKeySend()
            } catch (e: ApiException) {
                // On failure keySent is reset, which lets a later onHceSent try completion again.
                keySent = false
                if (isAdded) UiSupport.handleApiError(this@StartupTagFragment, e, "시동 기록 실패")
                return@launch
            }
            if (!isAdded) return@launch
            // The global session is cleared before going home, so the flow getter returns null
            // from here on.
            AppState.startupFlow = null
            val activity = requireActivity() as MainActivity
            // Example: a QUEUED result adds " (전송 대기)" to the toast; any other result adds
            // nothing.
            val note = if (result == StartupFlow.CompletionResult.QUEUED) " (전송 대기)" else ""
            UiSupport.toast(this@StartupTagFragment, "$actionLabel 명령을 전송했습니다$note")
            activity.refreshOnlineState()
            activity.goHome()
        }
    }

    /** 화면 진입 시 HCE 서비스에 전송할 명령을 1회 전송(oneshot) 플래그와 함께 장전한다. */
    private fun armHce(action: StartupAction) {
        // ON arms CMD_START, and every other action arms CMD_STOP.
        val cmd = if (action == StartupAction.ON) CarStartApduService.CMD_START else CarStartApduService.CMD_STOP
        requireContext().getSharedPreferences(CarStartApduService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(CarStartApduService.KEY_COMMAND, cmd)
            .putBoolean(CarStartApduService.KEY_ONESHOT, true)
            .apply()
    }

    /**
     * Only the command is reset to CMD_NONE; the oneshot flag set by armHce is left as it is.
     */
    private fun disarmHce() {
        requireContext().getSharedPreferences(CarStartApduService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(CarStartApduService.KEY_COMMAND, CarStartApduService.CMD_NONE).apply()
    }

    private fun handleExpiry() {
        // An expired session sends the user to the error screen instead of continuing the step.
        shell().navigateTo(ErrorFragment.newInstance(ErrorType.EXPIRED))
    }

}
