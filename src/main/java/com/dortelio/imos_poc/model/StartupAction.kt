/*
 * Startup ON/OFF actions, each with a display label and a wire code.
 */
package com.dortelio.imos_poc.model

/** 시동 작업 종류 — ON/OFF. */
enum class StartupAction(val label: String, val wire: String) {
    ON("시동 ON", "ON"),
    OFF("시동 OFF", "OFF");

    companion object {
        /**
         * Null or unknown codes default to ON.
         */
        fun fromWire(value: String?): StartupAction =
            entries.firstOrNull { it.wire == value } ?: ON
    }
}
