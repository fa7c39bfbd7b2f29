/*
 * Runs one checklist stage, equipment or charger, of the startup precheck, driven by the shared
 * `AppState.startupFlow` session. `onViewCreated` looks up the stage's items in master data and
 * builds one row per item. On first creation it opens a confirm dialog for each unconfirmed item
 * in turn. Dialog confirmations and row taps both fill the `confirmed` id set. Once every item is
 * confirmed, `submit` sends the ids through `session.confirmPrecheck` and moves to the charger-tag
 * or key-send tag screen, depending on `session.nextStep`.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.PrecheckItemDto

import kotlinx.coroutines.launch

/** 작업 전 점검 3단계 중 ①장비, ②충전기 단계 — 항목별로 사용자가 직접 확인한다. */
class StartupPrecheckFragment : Fragment() {

    /**
     * Re-read from the arguments on every access. The `!!` and `valueOf` throw if the argument is
     * missing or is not a `PrecheckStage` name, so instances must come from `newInstance`.
     */
    private val stage: PrecheckStage get() = PrecheckStage.valueOf(requireArguments().getString(ARG_STAGE)!!)
    /**
     * Assigned in `onViewCreated` before any dialog can read it for its title.
     */
    private lateinit var stageLabel: String

    /**
     * Blocks a second submit, whether it comes from the dialog chain or a row tap. It is cleared
     * only when an `ApiException` allows a retry.
     */
    private var submitting = false
    /**
     * Ids of confirmed items. Being a set, confirming the same id twice changes nothing. It starts
     * empty in each new fragment instance.
     */
    private val confirmed = mutableSetOf<String>()
    private var items: List<PrecheckItemDto> = emptyList()
    /**
     * Filled by `buildCheckRow`; `markConfirmed` uses it to switch a row's mark to a green check.
     */
    private val indicators = mutableMapOf<String, TextView>() // item.id → ○/✓ 표시

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_startup_precheck, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without an active startup session nothing is built; the activity returns home instead.
        val session = AppState.startupFlow
        if (session == null) {
            (requireActivity() as MainActivity).goHome(); return
        }
        val action = session.action

        val progress = view.findViewById<StepProgressBar>(R.id.stepBar)
        val stepChip = view.findViewById<TextView>(R.id.stepChip)
        val checkList = view.findViewById<LinearLayout>(R.id.checkItems)
        val noticeBox = view.findViewById<View>(R.id.noticeBox)

        // The same type key is used for the master-data lookup and for `confirmPrecheck`.
        val type = when (stage) {
            PrecheckStage.EQUIPMENT -> StartupFlow.PRECHECK_EQUIPMENT; PrecheckStage.CHARGER -> StartupFlow.PRECHECK_CHARGER
        }
        stageLabel = when (stage) {
            PrecheckStage.EQUIPMENT -> "작업 전 점검 · 장비"; PrecheckStage.CHARGER -> "작업 전 점검 · 충전기"
        }
        when (stage) {
            PrecheckStage.EQUIPMENT -> { shell().setHeader("${action.label} · 1/3", true); progress.setProgress(1, 3) }
            PrecheckStage.CHARGER -> { shell().setHeader("${action.label} · 2/3", true); progress.setProgress(2, 3) }
        }
        stepChip.text = stageLabel

        // A missing precheck leaves no notice and no items. In that case `askFrom` returns at once
        // and `allConfirmed` stays false, so nothing is ever submitted.
        val precheck = ImosRepository.master.precheck(type, action.name)
        precheck?.notice?.takeIf { it.isNotBlank() }?.let { n -> noticeBox.visibility = View.VISIBLE; view.findViewById<TextView>(R.id.noticeText).text = n } // 유의사항 1회
        items = precheck?.items ?: emptyList()
        items.forEach { checkList.addView(buildCheckRow(it, session, type)) }
        // Dialogs open automatically only on first creation. After the fragment is recreated, the
        // user starts them by tapping rows.
        if (savedInstanceState == null) askFrom(0, session, type)
    }

    private fun submit(session: StartupFlow, type: String) {
        if (submitting) return
        submitting = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // `toList` hands the call a snapshot of the confirmed ids.
                session.confirmPrecheck(type, confirmed.toList())
                // The fragment may have been detached while the suspend call ran, and `shell()`
                // needs an attached fragment.
                if (!isAdded) return@launch
                if (session.nextStep == StartupFlow.STEP_CHARGER_TAG) {
                    shell().navigateTo(StartupTagFragment.newInstance(TagStage.CHARGER))
                } else {
                    shell().navigateTo(StartupTagFragment.newInstance(TagStage.KEY_SEND))
                }
            } catch (e: ApiException) {
                submitting = false // 재시도 허용
                if (!isAdded) return@launch
                UiSupport.handleApiError(this@StartupPrecheckFragment, e, "작업 전 점검")
            }
        }
    }

    /** fromIndex 이후 첫 미확인 항목부터 팝업(확인/취소). 전부 확인하면 자동 제출한다. */
    private fun askFrom(fromIndex: Int, session: StartupFlow, type: String) {
        if (!isAdded || items.isEmpty()) return
        // Only scans forward from `fromIndex`. For example, with three items, tapping row 3 first
        // and confirming calls `askFrom(3)`. That finds nothing, and because `allConfirmed` is
        // false, no further dialog opens until rows 1 and 2 are tapped.
        val next = (fromIndex until items.size).firstOrNull { items[it].id !in confirmed }
        // A null here means the scan reached the end. Submission happens only if earlier items
        // were confirmed as well.
        if (next == null) { if (allConfirmed()) submit(session, type); return }
        ask(next, session, type)
    }

    private fun ask(index: Int, session: StartupFlow, type: String) {
        if (!isAdded) return
        val item = items[index]
        // The dialog cannot be dismissed from outside; only its two buttons close it.
        UiSupport.thumbUpPositive(
            UiSupport.showBig(
                AlertDialog.Builder(requireContext())
                    .setTitle("$stageLabel (${index + 1}/${items.size})") // 단계 제목 + 항목 진행 번호
                    .setMessage(item.text)
                    .setCancelable(false)
                    .setPositiveButton("확인") { _, _ -> markConfirmed(item); askFrom(index + 1, session, type) } // 다음 미확인 자동 팝업
                    .setNegativeButton("취소", null), // 닫기만 한다
            ),
        )
    }

    private fun markConfirmed(item: PrecheckItemDto) {
        // `add` returns false for an id that is already present, so the indicator is not touched
        // again.
        if (!confirmed.add(item.id)) return
        indicators[item.id]?.let { it.text = "✓"; it.setTextColor(color(R.color.imos_green)) }
    }

    /**
     * Counts work here because `confirmed` only receives ids taken from `items`. An empty list
     * never counts as complete.
     */
    private fun allConfirmed(): Boolean = items.isNotEmpty() && confirmed.size >= items.size

    /** 항목 행 — 미확인 항목은 클릭 시 개별 팝업(같은 확인/취소). 전부 확인된 상태면 제출. */
    private fun buildCheckRow(
        item: PrecheckItemDto,
        session: StartupFlow,
        type: String,
    ): View {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = resources.getDimensionPixelSize(R.dimen.touch_min)
            setPadding(dp(4), dp(12), dp(4), dp(12))
            isClickable = true; isFocusable = true
            setBackgroundResource(selectableItemBackground())
        }
        val ind = TextView(requireContext()).apply {
            text = "○"
            setTextColor(color(R.color.imos_gray_light))
            UiSupport.imosTextSize(this, R.dimen.text_subtitle)
            setPadding(0, 0, dp(10), 0)
        }
        val label = TextView(requireContext()).apply {
            text = item.text
            setTextColor(color(R.color.imos_text))
            UiSupport.imosTextSize(this, R.dimen.text_body)
        }
        row.addView(ind); row.addView(label)
        // Keyed by id, so items sharing an id would share a single indicator.
        indicators[item.id] = ind
        row.setOnClickListener {
            if (allConfirmed()) submit(session, type)            // 전부 확인 → 제출
            else if (item.id !in confirmed) ask(items.indexOf(item), session, type) // 미확인 항목만 개별 팝업
        }
        return row
    }

    private fun color(resId: Int) = ContextCompat.getColor(requireContext(), resId)
    /**
     * Multiplies by screen density and truncates; for example, 12 at density 2.75 becomes 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun selectableItemBackground(): Int {
        val tv = TypedValue()
        // Resolves the theme's standard touch-feedback background and returns its resource id for
        // `setBackgroundResource`.
        requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        return tv.resourceId
    }

    companion object {
        private const val ARG_STAGE = "stage"
        /**
         * Stores the enum name, which the `stage` getter turns back into the enum with `valueOf`.
         */
        fun newInstance(stage: PrecheckStage) = StartupPrecheckFragment().apply {
            arguments = Bundle().apply { putString(ARG_STAGE, stage.name) }
        }
    }
}
