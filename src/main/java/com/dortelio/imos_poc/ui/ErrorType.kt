package com.dortelio.imos_poc.ui

import androidx.annotation.ColorRes
import com.dortelio.imos_poc.R

/**
 * 오류 화면의 4개 오류 상태와 각 상태의 문구·버튼·복구 행동.
 */
enum class ErrorType(
    val icon: String,
    @ColorRes val colorRes: Int,
    val title: String,
    val defaultMessage: String,
    val buttonLabel: String,
    val recovery: Recovery,
) {
    /** 인식 불가 태그 */
    UNREGISTERED_EQUIPMENT(
        icon = "✕",
        colorRes = R.color.imos_red,
        title = "등록되지 않은 장비",
        defaultMessage = "이 NFC 태그는 등록된 장비가 아닙니다. 올바른 장비인지 확인해 주세요.",
        buttonLabel = "다시 태그하기",
        recovery = Recovery.BACK,
    ),

    /** 태깅 순서 오류 */
    WRONG_ORDER(
        icon = "↻",
        colorRes = R.color.imos_amber,
        title = "태깅 순서 오류",
        defaultMessage = "장비 NFC를 먼저 태그해야 합니다. 장비 → 충전기 → 시동 순서로 진행해 주세요.",
        buttonLabel = "장비부터 다시",
        recovery = Recovery.RESTART_FLOW,
    ),

    /** 잘못된 충전기 */
    CHARGER_INCOMPATIBLE(
        icon = "⚡",
        colorRes = R.color.imos_amber,
        title = "충전할 수 없는 충전기",
        defaultMessage = "이 충전기는 해당 장비 모델을 받지 않습니다. 맞는 충전기에 다시 태그해 주세요.",
        buttonLabel = "다시 태그하기",
        recovery = Recovery.BACK,
    ),

    /** 유효시간 초과 */
    EXPIRED(
        icon = "⏱",
        colorRes = R.color.imos_red,
        title = "유효시간 초과",
        defaultMessage = "시작 후 30분이 지나 절차가 만료되었습니다. 처음부터 다시 시작해 주세요.",
        buttonLabel = "처음부터 다시",
        recovery = Recovery.RESTART_FLOW,
    ),
    /**
     * The semicolon ends the constant list and is required because members follow it.
     */
    ;

    /** 버튼이 어디로 복귀할지 */
    enum class Recovery {
        /** 직전 화면(다시 태그하기) */
        BACK,

        /** 새 플로우(처음부터 / 장비부터 다시) */
        RESTART_FLOW,
    }

    /**
     * Matches exact, case-sensitive codes. Several codes share one state, so the screen cannot
     * tell them apart. Unknown codes give null and the caller decides what to show. Constant names
     * are what ErrorFragment stores and parses back with valueOf.
     */
    companion object {
        /**
         * 서버 오류 코드 → 오류 상태. 그 외 코드는 null.
         */
        fun fromApiCode(code: String): ErrorType? = when (code) {
            "WRONG_STEP_ORDER", "TAG_OTHER_SITE", "TAG_WRONG_KIND" -> WRONG_ORDER
            "CHARGER_MISMATCH", "CHARGER_INCOMPATIBLE" -> CHARGER_INCOMPATIBLE
            "SESSION_EXPIRED", "SESSION_CLOSED" -> EXPIRED
            "TAG_NOT_REGISTERED" -> UNREGISTERED_EQUIPMENT
            else -> null
        }
    }
}
