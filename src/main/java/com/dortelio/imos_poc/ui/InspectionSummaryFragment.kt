/*
 * Shows the last inspection step and completes the inspection. It builds one count card per
 * ItemStatus and one row per checklist item from AppState.currentInspection. onViewCreated reads
 * the draft once and hands it to the complete button. complete refuses while required items are
 * unchecked; otherwise it queues the draft, runs a sync in the view's lifecycle scope, and reports
 * sent or waiting by whether the draft's clientInspectionId is still in the pending queue. The
 * power key sender is bound with the view and disposed in onDestroyView, so its life follows the
 * view's.
 */
package com.dortelio.imos_poc.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.InspectionDraft
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.SyncManager
import com.dortelio.imos_poc.model.ItemStatus

import kotlinx.coroutines.launch

/**
 * 점검 4/4 — 상태별 건수와 항목별 결과를 보여 주고 점검을 완료한다.
 *
 * 완료하면 결과를 대기 큐에 넣고([InspectionDraft.enqueue]) 바로 동기화를 시도한 뒤,
 * 큐에서 빠졌는지(전송됨/전송 대기)를 완료 화면에 넘긴다.
 */
class InspectionSummaryFragment : Fragment() {

    /** 전원 키 전송기 (onViewCreated 에서 bind) */
    private val powerSender by lazy { StartupKeySender(this) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_inspection_summary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 공통 상단바 — 4/4 단계
        shell().setHeader("점검 · 4/4", true)
        view.findViewById<StepProgressBar>(R.id.stepBar).setProgress(4, 4)
        powerSender.bind(view)

        // With no inspection in progress, the screen goes home and nothing is built.
        val inspection = AppState.currentInspection ?: run {
            (requireActivity() as MainActivity).goHome()
            return
        }

        val counts = view.findViewById<LinearLayout>(R.id.summaryCounts)
        // Clears the container first so it holds only the cards built below.
        counts.removeAllViews()
        // Cards follow the enum's order, and a status with no items still gets a card showing 0.
        ItemStatus.entries.forEach { status ->
            val card = layoutInflater.inflate(R.layout.view_count_card, counts, false)
            card.findViewById<TextView>(R.id.countNum).apply {
                text = inspection.count(status).toString()
                setTextColor(color(StatusBadge.color(status)))
            }
            card.findViewById<TextView>(R.id.countLabel).text = status.label
            counts.addView(card)
        }

        val list = view.findViewById<LinearLayout>(R.id.summaryList)
        list.removeAllViews()
        inspection.items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.view_summary_row, list, false)
            row.findViewById<View>(R.id.rowDot).backgroundTintList =
                ColorStateList.valueOf(color(StatusBadge.color(item.status)))
            row.findViewById<TextView>(R.id.rowName).text =
                if (item.required) item.name else "${item.name} (선택)"
            StatusBadge.apply(row.findViewById(R.id.rowStatus), item.status)
            list.addView(row)
        }

        view.findViewById<Button>(R.id.btnComplete).setOnClickListener { complete(it, inspection) }
    }

    override fun onDestroyView() {
        powerSender.dispose()
        super.onDestroyView()
    }

    private fun complete(button: View, inspection: InspectionDraft) {
        // Completion is gated on required items only: with 2 required items unchecked, the toast
        // names 2 and nothing is queued or synced.
        val missing = inspection.requiredUncheckedCount
        if (missing > 0) {
            UiSupport.toast(this, "필수 미점검 ${missing}개 — 점검해야 완료할 수 있습니다")
            return
        }
        // 큐에 한 번만 넣도록 버튼을 잠근다.
        button.isEnabled = false
        inspection.enqueue("")
        viewLifecycleOwner.lifecycleScope.launch {
            // The sync runs before the queue check, so when the device is online the draft has
            // already left the queue. When it is offline the draft stays and the result screen
            // shows it as waiting.
            SyncManager.sync()
            // 큐에서 빠졌으면 서버에 전송된 것이다.
            val sent = ImosRepository.pending.inspections()
                .none { it.clientInspectionId == inspection.clientInspectionId }
            // The sync can outlast the fragment, and requireActivity would throw once it is
            // detached, so the result is dropped in that case.
            if (!isAdded) return@launch
            val activity = requireActivity() as MainActivity
            activity.refreshOnlineState()
            activity.navigateToResult(InspectionDoneFragment.newInstance(sent))
        }
    }

    /**
     * Resolves a color resource against the fragment's context, so it needs the fragment to be
     * attached.
     */
    private fun color(resId: Int) = ContextCompat.getColor(requireContext(), resId)
}
