package com.dortelio.imos_poc.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.model.ChatLink
import com.dortelio.imos_poc.model.ChatMessage
import com.dortelio.imos_poc.model.LinkKind
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.launch

/**
 * Chatbot conversation shown as a bottom sheet.
 */
class ChatbotSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.sheet_chatbot, container, false)

    companion object {
        private const val ARG_QUESTION = "question"

        // Fallback greeting when AppState has no greeting.
        private const val DEFAULT_GREETING =
            "안녕하세요, 크린케어 도우미입니다.\n청소장비·소모품 교체 등 사용 중 궁금한 점을 물어보세요.\n아래 추천 질문을 눌러도 됩니다."

        fun newInstance(question: String? = null) = ChatbotSheetFragment().apply {
            // A null question is stored as-is. getString then returns null and nothing is sent on
            // open.
            arguments = Bundle().apply { putString(ARG_QUESTION, question) }
        }
    }

    private lateinit var chatScroll: ScrollView
    lateinit var chatList: LinearLayout
    private lateinit var chipRow: LinearLayout
    /** Takes off the layout listener that onStart adds, so restarts don't pile them up. */
    private var removeHeightListener: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // adjustResize: the window resizes when the keyboard appears.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        chatScroll = view.findViewById(R.id.chatScroll)
        chatList = view.findViewById(R.id.chatList)
        chipRow = view.findViewById(R.id.chipRow)
        val input = view.findViewById<EditText>(R.id.sheetInput)

        view.findViewById<TextView>(R.id.btnChatClose).setOnClickListener { dismiss() }

        // Keep the persisted conversation so reopening the sheet doesn't reset it. Use the
        // greeting from AppState if there is one, otherwise fall back to the built-in one.
        if (AppState.chatMessages.isEmpty()) {
            // The greeting is stored as a bot message, so it renders on the left like any answer.
            AppState.chatMessages.add(ChatMessage(false, AppState.chatGreeting ?: DEFAULT_GREETING))
        }
        // Each new view rebuilds every bubble from AppState, oldest first.
        AppState.chatMessages.forEach { chatList.addView(buildBubble(it)) }
        scrollToBottom()

        loadSuggestions() // pull the recommended questions from the server

        // Send via button or keyboard "send".
        val doAsk = {
            val q = input.text.toString().trim()
            input.setText("")
            ask(q)
        }
        view.findViewById<TextView>(R.id.btnSheetSend).setOnClickListener { doAsk() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { doAsk(); true } else false
        }

        // If launched with a question, send it once (don't repeat on rotation).
        if (savedInstanceState == null) arguments?.getString(ARG_QUESTION)?.let { ask(it) }
    }

    // viewLifecycleOwner is the View's lifecycle (not the Fragment's) — so this coroutine stops
    // when the view is destroyed.
    private fun loadSuggestions() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Only ApiException is turned into an empty list. In that case the row below is
            // cleared and left without chips.
            val faq = try { ImosRepository.faq() } catch (_: ApiException) { emptyList() }
            if (!isAdded) return@launch // sheet closed while we were fetching
            chipRow.removeAllViews()
            faq.forEach { chipRow.addView(buildChip(it.question)) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Height and state are only adjusted when the dialog is a BottomSheetDialog.
        val d = dialog as? BottomSheetDialog ?: return
        // Set the height explicitly so the chat reads as a stable, contained window.
        val sheet = d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        // The target is 72% of the screen height, so a 2400px screen gives 1728px.
        val targetH = (resources.displayMetrics.heightPixels * 0.72f).toInt()
        val coordinator = sheet.parent as? View

        fun applyHeight() {
            val viewH = coordinator?.height ?: 0
            // Use the coordinator's height when it is measured and shorter than the target,
            // otherwise the target. With a target of 1728, a coordinator of 1500 gives 1500, while
            // 0 (not yet measured) or 2000 gives 1728.
            val h = if (viewH in 1 until targetH) viewH else targetH
            // Resize only when the height actually changes. This runs from a layout-change
            // listener, so an unconditional requestLayout would trigger another layout pass and
            // call it again.
            if (sheet.layoutParams.height != h) {
                sheet.layoutParams.height = h
                sheet.requestLayout()
            }
        }
        applyHeight()
        // The coordinator may not be measured yet on first show — re-apply on layout.
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyHeight() }
        coordinator?.addOnLayoutChangeListener(listener)
        removeHeightListener = { coordinator?.removeOnLayoutChangeListener(listener) }

        val behavior = BottomSheetBehavior.from(sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Skipping the collapsed state means a downward drag dismisses the sheet instead of
        // parking it at peek height.
        behavior.skipCollapsed = true
    }

    override fun onStop() {
        removeHeightListener?.invoke()
        removeHeightListener = null
        super.onStop()
    }

    /** Send a question — shows the user bubble instantly, then fetches the answer. */
    fun ask(q: String) {
        // Blank input is ignored, so sending an empty box only clears it.
        if (q.isBlank()) return
        val question = ChatMessage(fromUser = true, text = q)
        // Append to AppState before the request, so the question stays in order ahead of its
        // answer and survives reopening the sheet.
        AppState.chatMessages.add(question)
        chatList.addView(buildBubble(question))
        scrollToBottom()
        // Use the Fragment's view-scoped coroutine (same as loadSuggestions) — it cancels when
        // the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val answer = try {
                val resp = ImosRepository.ask(q)
                ChatMessage(fromUser = false, text = resp.answer, links = resp.links.map(ChatLink::from))
            } catch (e: ApiException) {
                val msg = if (e.isNetworkFailure)
                    "지금은 서버에 연결할 수 없어 답변을 가져오지 못했습니다.\n통신이 되는 곳에서 다시 물어봐 주세요."
                else e.message
                ChatMessage(fromUser = false, text = msg)
            }
            // The answer is dropped when the sheet is no longer attached, so it is never added to
            // AppState in that case.
            if (!isAdded) return@launch // sheet closed mid-request
            AppState.chatMessages.add(answer)
            chatList.addView(buildBubble(answer))
            scrollToBottom()
        }
    }

    fun scrollToBottom() {
        // Post the scroll so it runs after the just-added views are laid out. Scrolling right away
        // would stop at the old content height.
        chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** Speech-bubble row for one message — user right, bot left, + optional link buttons. */
    fun buildBubble(msg: ChatMessage): View {
        val ctx = requireContext()
        val group = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Group gravity aligns both the bubble and its link buttons to the same side.
            gravity = if (msg.fromUser) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(10) }
        }
        // Bubble width caps at ~78% of the screen width.
        val bubbleMax = (resources.displayMetrics.widthPixels * 0.78f).toInt()
        val bubble = TextView(ctx).apply {
            text = msg.text
            UiSupport.imosTextSize(this, R.dimen.text_body)
            // The cap is 78% of the screen width, so 1080px allows bubbles up to 842px.
            maxWidth = bubbleMax
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setLineSpacing(dp(2).toFloat(), 1.0f)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            if (msg.fromUser) {
                setBackgroundResource(R.drawable.bg_chat_user)
                setTextColor(ContextCompat.getColor(ctx, R.color.white))
            } else {
                setBackgroundResource(R.drawable.bg_chat_bot)
                setTextColor(ContextCompat.getColor(ctx, R.color.imos_text))
            }
        }
        group.addView(bubble)
        // Links render BELOW as tappable buttons.
        msg.links.forEach { link ->
            val btn = TextView(ctx).apply {
                text = "${link.kind.icon}  ${link.label}"
                UiSupport.imosTextSize(this, R.dimen.text_body_sm)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.imos_navy))
                setBackgroundResource(R.drawable.bg_chat_link)
                setPadding(dp(14), dp(9), dp(14), dp(9))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(6) }
                setOnClickListener { openLink(link) }
            }
            group.addView(btn)
        }
        return group
    }

    private fun buildChip(question: String): View {
        val ctx = requireContext()
        return TextView(ctx).apply {
            text = question
            UiSupport.imosTextSize(this, R.dimen.text_body_sm)
            setTextColor(ContextCompat.getColor(ctx, R.color.imos_navy))
            setBackgroundResource(R.drawable.bg_chip_gray)
            setPadding(dp(12), dp(7), dp(12), dp(7))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = dp(8) }
            // Tapping a chip sends its question directly, bypassing the input field.
            setOnClickListener { ask(question) }
        }
    }

    /**
     * Open or download a link. Download links go through Android's [DownloadManager] so the
     * file lands in Downloads and shows a completion notification; everything else opens in
     * the user's browser. A failed download falls back to the browser.
     */
    private fun openLink(link: ChatLink) {
        when (link.kind) {
            // Every non-download kind opens as an external URL.
            LinkKind.DOWNLOAD -> download(link)
            else -> openExternal(link.url)
        }
    }

    private fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "링크를 열 수 있는 앱이 없습니다", Toast.LENGTH_SHORT).show()
        }
    }

    private fun download(link: ChatLink) {
        try {
            val uri = Uri.parse(link.url)
            // Extension from the URL (default "pdf"); the file name comes from the button's label.
            val extension = uri.lastPathSegment?.substringAfterLast('.', "pdf") ?: "pdf"
            // Strip characters that are not allowed in file names, so the label "Filter A/B" saves
            // as "Filter AB.pdf".
            val fileName = link.label.replace(Regex("""[\\/:*?"<>|]"""), "").trim() + "." + extension
            val request = DownloadManager.Request(uri)
                .setTitle(link.label)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(requireContext(), "다운로드를 시작했습니다 — 상단 알림에서 확인하세요", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.w("Chatbot", "DownloadManager 실패 — 브라우저로 대체", e)
            openExternal(link.url)
        }
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(10) is 27.5, which becomes 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
