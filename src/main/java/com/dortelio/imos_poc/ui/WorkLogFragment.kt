/*
 * Shows a newest-first list of work log entries merged from two sources: the device's queue of
 * logs not yet sent, and the server's log API. When the view is created, the fragment sets the
 * header, binds the list and empty views, and calls load. load runs a sync first, then turns
 * queued logs and server logs into the same Row shape, and passes the sorted rows and any server
 * error to render. render then does one of three things: it hands off an auth failure, shows an
 * empty message, or inflates one row per entry with a status chip.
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
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.SyncManager
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.model.StartupAction
import com.dortelio.imos_poc.ui.UiSupport.handleApiError
import com.dortelio.imos_poc.ui.UiSupport.imosTextSize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 작업 로그 (단말).
 *
 * 두 소스를 합쳐 시각순으로 보여 준다:
 *   - 서버에 전송된 기록 ("전송됨")
 *   - 아직 전송 못 한 기록: 단말 대기열 (노랑 "전송 대기" / 빨강 "전송 실패"+사유)
 * 화면 진입 시 SyncManager.sync() 를 먼저 태워 대기 로그를 밀어 넣은 뒤 불러온다.
 */
class WorkLogFragment : Fragment() {

    private lateinit var list: LinearLayout
    private lateinit var empty: TextView
    /**
     * Formats epoch milliseconds as month-day and hour:minute only, so the year is not shown in
     * the meta line.
     */
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)

    /** 화면에 그릴 한 줄 — 서버 기록·대기 기록을 같은 모양으로. */
    private data class Row(
        val title: String,
        val meta: String,
        val occurredAt: Long,
        val state: State,
        val reason: String? = null
    ) {
        // SENT rows come only from the server API, while PENDING and FAILED rows come only from
        // the device queue.
        enum class State { SENT, PENDING, FAILED }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_work_log, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("작업 로그", showBack = true)
        list = view.findViewById(R.id.logList)
        empty = view.findViewById(R.id.logEmpty)
        load()
    }

    private fun load() {
        viewLifecycleOwner.lifecycleScope.launch {
            // 들어오자마자 보류분을 한 번 밀어 넣어, "전송 대기"가 가능한 한 비어 있게.
            SyncManager.sync()
            // sync suspends, so the fragment may be detached by the time it returns, and
            // requireActivity would throw in that case.
            if (!isAdded) return@launch
            (requireActivity() as MainActivity).refreshOnlineState()

            val rows = mutableListOf<Row>()

            // 1) 아직 서버에 못 간 로그 — 단말 대기열.
            val pending = ImosRepository.pending.logs()
            // A queued log becomes FAILED exactly when failedReason is non-null, and a null
            // location is shown as "-".
            pending.forEach { log ->
                rows += Row(
                    title = "${StartupAction.fromWire(log.action).label} · ${log.equipmentName}",
                    meta = "${timeFmt.format(Date(log.occurredAt))} · ${log.location ?: "-"}",
                    occurredAt = log.occurredAt,
                    state = if (log.failedReason != null) Row.State.FAILED else Row.State.PENDING,
                    reason = log.failedReason
                )
            }

            // 2) 이미 전송된 로그 — 서버 API.
            var serverError: ApiException? = null
            // Only ApiException is caught here, so queued rows still render when the server call
            // fails; any other exception is not handled at this point.
            try {
                ImosRepository.startupLogs().forEach { dto ->
                    rows += Row(
                        title = "${StartupAction.fromWire(dto.action).label} · ${dto.equipmentName ?: dto.equipmentId}",
                        meta = listOfNotNull(
                            timeFmt.format(Date(dto.occurredAt)), dto.location, dto.userName
                        ).joinToString(" · "),
                        occurredAt = dto.occurredAt,
                        state = Row.State.SENT
                    )
                }
            } catch (e: ApiException) {
                // 단말 대기 로그는 그대로 보여 주고, 서버 섹션만 사유를 띄운다.
                // (인증 실패면 render 에서 handleApiError 로 넘긴다.)
                serverError = e
            }
            // Checked again after the network call because render relies on requireContext and the
            // views of an attached fragment.
            if (!isAdded) return@launch

            // The sort is stable, so at equal occurredAt values the queued rows stay ahead of
            // server rows.
            render(rows.sortedByDescending { row -> row.occurredAt }, serverError)
        }
    }

    private fun render(rows: List<Row>, serverError: ApiException?) {
        // The list is cleared first, so an auth failure or an empty result never leaves rows from
        // an earlier render on screen.
        list.removeAllViews()
        // An auth failure takes priority over everything else: even queued rows are not shown.
        if (serverError != null && serverError.isAuthFailure()) {
            handleApiError(this, serverError)
            return
        }
        if (rows.isEmpty()) {
            empty.visibility = View.VISIBLE
            // An empty list together with a server error means nothing is queued and the server
            // could not be reached, so the offline text is shown instead of "no logs".
            empty.text = if (serverError != null) {
                "오프라인 상태입니다 — 서버 기록은 통신 복구 시 표시됩니다"
            } else {
                "작업 로그가 없습니다"
            }
            return
        }
        empty.visibility = View.GONE
        if (serverError != null) {
            // When the server section failed but rows exist, this notice sits above them to mark
            // that only device-side entries are listed.
            list.addView(noticeRow("오프라인 — 아래는 단말에 남아 있는 기록입니다"))
        }
        rows.forEach { row -> list.addView(buildRow(list, row)) }
    }

    private fun noticeRow(text: String): View = TextView(requireContext()).apply {
        setText(text)
        imosTextSize(this, R.dimen.text_caption)
        setTextColor(ContextCompat.getColor(requireContext(), R.color.imos_gray))
        // 8 dp of bottom padding is converted to pixels; for example, at density 2.0 it becomes 16
        // px.
        setPadding(0, 0, 0, (8 * resources.displayMetrics.density).toInt())
    }

    /** view_work_log_row 로 한 줄을 만들고, 상태 칩은 로그 전송 상태에 맞춘다. */
    private fun buildRow(parent: ViewGroup, row: Row): View {
        val view = layoutInflater.inflate(R.layout.view_work_log_row, parent, false)
        view.findViewById<TextView>(R.id.logAction).text = row.title
        // The failure reason goes on a second line under the time and location, and it is present
        // only for FAILED rows.
        view.findViewById<TextView>(R.id.logMeta).text =
            if (row.reason != null) "${row.meta}\n${row.reason}" else row.meta

        val chip = view.findViewById<TextView>(R.id.logStatus)
        val ctx = requireContext()
        when (row.state) {
            Row.State.SENT -> {
                chip.text = "전송됨"
                chip.setBackgroundResource(R.drawable.bg_chip_green)
                chip.setTextColor(ContextCompat.getColor(ctx, R.color.imos_green))
            }
            Row.State.PENDING -> {
                chip.text = "전송 대기"
                chip.setBackgroundResource(R.drawable.bg_chip_amber)
                chip.setTextColor(ContextCompat.getColor(ctx, R.color.imos_amber))
            }
            Row.State.FAILED -> {
                chip.text = "전송 실패"
                chip.setBackgroundResource(R.drawable.bg_chip_red)
                chip.setTextColor(ContextCompat.getColor(ctx, R.color.imos_red))
            }
        }
        return view
    }
}
