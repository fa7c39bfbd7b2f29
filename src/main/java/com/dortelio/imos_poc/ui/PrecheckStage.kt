package com.dortelio.imos_poc.ui

/**
 * 사전 점검 흐름의 단계.
 *   EQUIPMENT — 장비 확인.
 *   CHARGER — 충전기 점검.
 */
enum class PrecheckStage { EQUIPMENT, CHARGER }
