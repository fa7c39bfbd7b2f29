/*
 * Shows the summary of the finished inspection held in AppState: the equipment, the counts per
 * item status, the finish time and whether the result was sent. Whether it was sent comes from the
 * fragment's arguments, which newInstance writes. The home button clears the inspection before
 * going home. Rows are built in code as label/value pairs.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.model.ItemStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 점검 결과 요약 + 서버 전송 여부 안내. */
class InspectionDoneFragment : Fragment() {

    /**
     * Read from the arguments on each access. It is false when there are no arguments or the key
     * is absent.
     */
    private val sentToServer: Boolean
        get() = arguments?.getBoolean(ARG_SENT) ?: false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_inspection_done, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell(this).setHeader("점검 완료", false)
        // With no current inspection there is nothing to show, so the screen goes straight home
        // and skips the rest of the setup.
        val inspection = AppState.currentInspection ?: run {
            (requireActivity() as MainActivity).goHome()
            return
        }

        // An inspection with no finish time is shown with the current time.
        val finishedAt = inspection.finishedAt ?: System.currentTimeMillis()
        // Uses the Korean locale and a 24-hour clock: year-month-day, then hours and minutes.
        val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date(finishedAt))

        val summary = view.findViewById<LinearLayout>(R.id.doneSummary)
        // Cleared so that a recreated view does not stack the summary rows twice.
        summary.removeAllViews()
        addRow(summary, "장비", inspection.equipment.name)
        addRow(summary, "점검 항목 수", "정상 ${inspection.count(ItemStatus.NORMAL)}")
        addRow(summary, "정비 필요", "${inspection.count(ItemStatus.MAINTENANCE)}건")
        addRow(summary, "부품 교체", "${inspection.count(ItemStatus.REPLACE)}건")
        addRow(summary, "점검 일시", dateStr)
        addRow(summary, "전송 상태", if (sentToServer) "전송됨" else "전송 대기")

        view.findViewById<Button>(R.id.btnHome).setOnClickListener {
            // The shared inspection is cleared before going home, so it is not shown again on a
            // later visit to this screen.
            AppState.currentInspection = null
            (requireActivity() as MainActivity).goHome()
        }
    }

    /**
     * Puts the gray label on the left. The value gets the remaining width through weight 1 and END
     * gravity, so it is right-aligned.
     */
    private fun addRow(parent: LinearLayout, label: String, value: String) {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(5), 0, dp(5))
        }
        row.addView(TextView(requireContext()).apply {
            text = label
            setTextColor(color(R.color.imos_gray))
            UiSupport.imosTextSize(this, R.dimen.text_body)
        })
        row.addView(TextView(requireContext()).apply {
            text = value
            setTextColor(color(R.color.imos_text))
            UiSupport.imosTextSize(this, R.dimen.text_body)
            gravity = android.view.Gravity.END
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        parent.addView(row)
    }

    private fun color(resId: Int) = ContextCompat.getColor(requireContext(), resId)

    /**
     * Converts dp to pixels and truncates. For example, 5 dp at density 2.625 is 13.125, which
     * becomes 13 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val ARG_SENT = "sent"
        // The sent flag goes into the arguments Bundle so that it survives when the fragment is
        // recreated.
        fun newInstance(sentToServer: Boolean) =
            InspectionDoneFragment().apply {
                arguments = Bundle().apply { putBoolean(ARG_SENT, sentToServer) }
            }
    }
}
