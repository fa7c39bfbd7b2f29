package com.dortelio.imos_poc.ui

/** 태깅 단계. */
enum class TagStage { EQUIPMENT, CHARGER, KEY_SEND }
