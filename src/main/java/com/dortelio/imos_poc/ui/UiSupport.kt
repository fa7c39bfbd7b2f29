package com.dortelio.imos_poc.ui

import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DimenRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.ApiException

/**
 * 화면들이 공유하는 표현·처리 보조 함수.
 *  - [handleApiError]      : API 오류를 화면 상태로 전환 (인증/오류 화면/다이얼로그)
 *  - [showBig], [thumbUpPositive]: 큰 글씨·큰 버튼 다이얼로그
 */
object UiSupport {

    // ─────────────────────────────────────────────
    //  오류 처리
    // ─────────────────────────────────────────────

    /**
     * ApiException 을 화면 상태로 전환한다. [예외를 다시 던지지 않고 삼킴]
     *  - 인증 실패 → MainActivity.forceLogout
     *  - [ErrorType] 에 대응하는 코드 → 해당 오류 화면으로 교체
     *  - 그 외 → 다이얼로그로 안내
     *
     * @return 로그아웃 또는 화면 이동이 일어나면 true
     */
    fun handleApiError(
        fragment: Fragment,
        e: ApiException,
        fallbackTitle: String = "오류",
        tagUid: String? = null,
        tagText: String? = null
    ): Boolean = with(fragment) {
        // A detached fragment makes requireActivity and requireContext throw, so nothing is shown
        // and false tells the caller nothing was handled.
        if (!isAdded) return false
        // Auth failures are checked before the code mapping, so they always log out and never
        // reach an error screen.
        if (e.isAuthFailure()) {
            (requireActivity() as MainActivity).forceLogout(e.message)
            return true
        }
        val type = ErrorType.fromApiCode(e.code)
        if (type != null) {
            shell(this).navigateTo(ErrorFragment.newInstance(type, e.message, tagUid, tagText))
            return true
        }
        // 그 외 오류 — 같은 화면에 머무르며 안내만
        AlertDialog.Builder(requireContext())
            .setTitle(fallbackTitle)
            .setMessage(e.message)
            .setPositiveButton("확인", null)
            .let { showBig(it) }
        // The dialog does not move the screen, so the caller stays responsible for its own state.
        return false
    }

    fun toast(fragment: Fragment, message: String) = with(fragment) {
        if (isAdded) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /** 오프라인 안내 토스트. [what] = 작업 설명. */
    fun Fragment.offlineNotice(what: String) {
        toast(this, "오프라인 상태입니다 — $what 은(는) 통신이 복구되면 표시됩니다")
    }

    /** 현재 통신 상태. */
    val isOnline: Boolean get() = ImosRepository.connectivity.isOnline()

    // ─────────────────────────────────────────────
    //  큰 글씨·큰 버튼
    // ─────────────────────────────────────────────

    /** 다이얼로그를 띄우고 [enlarge] 로 글자·버튼을 키운다. */
    fun showBig(builder: AlertDialog.Builder): AlertDialog = with(builder) {
        // Enlarging has to come after show(), because the title, message and buttons only exist
        // once the dialog is shown. Before that the lookups find nothing.
        val dialog = show()
        return enlarge(dialog)
    }

    /**
     * AlertDialog 의 글자 크기를 dimen 값으로 맞춘다.
     * - 제목/메시지 : [R.dimen.text_title] / [R.dimen.text_body]
     * - 버튼        : [R.dimen.text_button] + 최소 높이 [R.dimen.touch_min]
     */
    fun enlarge(dialog: AlertDialog): AlertDialog = with(dialog) {
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.apply {
            imosTextSize(this, R.dimen.text_title)
        }
        findViewById<TextView>(android.R.id.message)?.apply {
            imosTextSize(this, R.dimen.text_body)
        }
        val minTouch = context.resources.getDimensionPixelSize(R.dimen.touch_min)
        for (which in BUTTONS) {
            // A button that was never set returns null and is skipped.
            getButton(which)?.apply {
                imosTextSize(this, R.dimen.text_button)
                minHeight = minTouch
            }
        }
        return this
    }

    /** 긍정 버튼 앞에 엄지 아이콘을 붙인다. */
    fun thumbUpPositive(dialog: AlertDialog): AlertDialog = with(dialog) {
        getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_thumb_up, 0, 0, 0)
            compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.space_sm)
        }
        return this
    }

    /** [textSizeRes] dimen 리소스 값(px)으로 글자 크기를 설정한다. */
    fun imosTextSize(view: TextView, @DimenRes textSizeRes: Int) = with(view) {
        // getDimension already turns dp or sp into pixels, so the unit must be PX. The default SP
        // unit would scale the size a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(textSizeRes))
    }

    /** 긍정/부정/중립 버튼. */
    private val BUTTONS = intArrayOf(
        AlertDialog.BUTTON_POSITIVE,
        AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL
    )

    /** 테마의 ?attr/selectableItemBackground → 리소스 id. */
    fun selectableItemBackground(context: android.content.Context): Int {
        val tv = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        // If the theme does not resolve the attribute, this is the TypedValue default of 0.
        return tv.resourceId
    }
}
