package com.dortelio.imos_poc.model

/**
 * 역할별 화면 분기에 쓰는 권한 코드.
 * 코드 문자열은 서버와 맞춰야 하므로 한 곳에만 둔다.
 */
object Permission {
    /** 사용자 관리. */
    const val USERS = "users:manage"
    /** 점검표 항목/양식 관리. */
    const val EQUIPMENT_MANAGE = "equipment:manage"
    /** 점검 수행. */
    const val INSPECTION = "inspection:execute"
    /** 작업일지 조회. */
    const val WORKLOG = "worklog:read"
    /** 시동 ON/OFF 기록. */
    const val STARTUP = "startup:execute"
    /** 시동 사전 점검 우회. */
    const val SKIP_PRECHECK = "startup:skip-precheck"
    /** 현장 전체 열람. */
    const val SITE_ALL = "site:all"
}
