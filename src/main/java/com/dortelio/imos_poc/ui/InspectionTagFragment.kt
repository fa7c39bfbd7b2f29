/*
 * Runs the first inspection step, turning an NFC tag read into an inspection draft. Tag reads
 * arrive through the shell's tag listener, which is registered only between onResume and onPause.
 * Each read is shown on screen and passed to proceed, which looks the UID up in the view lifecycle
 * scope. The busy flag keeps one lookup at a time. Success stores the draft in the shared AppState
 * and navigates on, while a missing checklist or an ApiException clears busy so the user can tap
 * again.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.InspectionDraft
import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.nfc.NfcReader

import kotlinx.coroutines.launch

/**
 * 점검 1/4 — 점검할 장비의 NFC 태그를 읽는 화면.
 *
 * 태그를 장비(EQUIPMENT) 태그로 조회하고(오프라인이면 캐시), 점검표로 [InspectionDraft] 를 만들어
 * [AppState.currentInspection] 에 둔 뒤 방문 확인 화면으로 넘어간다.
 */
class InspectionTagFragment : Fragment() {

    /** 요청 중에 읽힌 태그로 또 요청하지 않도록 막는다. 실패 시와 화면 복귀 시 해제된다. */
    private var busy = false
    // 마지막으로 읽은 태그 — 오류 처리 시 태그 기록을 함께 넘긴다.
    private var lastRead: NfcReader.TagRead? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_inspection_tag, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 공통 상단바 — 1/4 단계
        shell().setHeader("점검 · 1/4", true)
        view.findViewById<StepProgressBar>(R.id.stepBar).setProgress(1, 4)
        view.findViewById<TextView>(R.id.stepChip).text = "① 장비 태깅"
        view.findViewById<TextView>(R.id.tagTitle).text = "점검할 장비의 NFC Tag에 휴대폰을 대주세요"
        view.findViewById<TextView>(R.id.tagSubtitle).text = "등록된 장비인지 확인 후 점검이 시작됩니다"
        // This runs only once, when the view is created, so the notice shows the NFC and network
        // state of that moment.
        setupNotice(view)
    }

    /** 해당하는 안내 문구를 " · " 로 이어 한 줄로 보여준다. */
    private fun setupNotice(view: View) {
        val notice = view.findViewById<TextView>(R.id.stageNotice)
        val parts = mutableListOf<String>()
        if (!NfcReader.isAvailable(requireContext())) parts += "이 기기에서 NFC 를 사용할 수 없습니다"
        if (!UiSupport.isOnline) parts += "오프라인 진행 중 — 기록은 통신 복구 시 전송됩니다"
        // If NFC is missing and the device is offline, both messages appear on one line joined by
        // " · ". If neither applies, the notice is hidden.
        if (parts.isEmpty()) {
            notice.visibility = View.GONE
        } else {
            notice.visibility = View.VISIBLE
            notice.text = parts.joinToString(" · ")
        }
    }

    private fun onNfcTag(tag: NfcReader.TagRead) {
        // A tag callback can arrive after the fragment is detached, so it is dropped here.
        if (!isAdded) return
        // 읽은 태그 정보를 바로 표시한다.
        view?.findViewById<TextView>(R.id.tagUidText)?.apply {
            visibility = View.VISIBLE
            text = listOfNotNull("읽은 태그  ${tag.uid}", tag.text?.let { "태그 기록  $it" }).joinToString("\n")
        }
        // This is set before proceed so the error handler can pass on the tag's text record.
        lastRead = tag
        proceed(tag.uid)
    }

    private fun proceed(uid: String) {
        // The UID text above still updates while a lookup is pending, but the read itself is
        // ignored.
        if (busy) return
        busy = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Only the second value of the pair, the equipment, is used. A null equipment
                // becomes a 404 ApiException, so the catch block handles it like a server error.
                val equipment = ImosRepository.resolveTag(uid, StartupFlow.TAG_EQUIPMENT).second
                    ?: throw ApiException("TAG_NOT_REGISTERED", "등록되지 않은 태그입니다.", 404)
                // Returning here leaves busy set, and only onResume clears it again.
                if (!isAdded) return@launch
                val draft = InspectionDraft.create(equipment, uid)
                if (draft == null) {
                    // 점검표가 없으면 안내만 하고 이 화면에 머문다.
                    busy = false
                    UiSupport.toast(this@InspectionTagFragment, "점검표가 없어 점검을 시작할 수 없습니다")
                    return@launch
                }
                AppState.currentInspection = draft
                shell().navigateTo(VisitConfirmedFragment())
            } catch (e: ApiException) {
                busy = false
                if (isAdded) UiSupport.handleApiError(this@InspectionTagFragment, e, "태그 오류", uid, lastRead?.text)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This clears a lookup that was still pending, or one that navigated away, so new taps are
        // accepted after returning to the screen.
        busy = false
        shell().setTagListener { onNfcTag(it) }
    }

    override fun onPause() {
        shell().setTagListener(null)
        super.onPause()
    }
}
