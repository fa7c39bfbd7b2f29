/*
 * Maps inspection results to Korean labels and wire strings; MAINTENANCE and REPLACE require a
 * note.
 */
package com.dortelio.imos_poc.model

/** 점검 결과 — 4종. */
enum class ItemStatus(val label: String, val wire: String) {
    UNCHECKED("미점검", "UNCHECKED"),
    NORMAL("정상", "NORMAL"),
    MAINTENANCE("정비필요", "MAINTENANCE"),
    REPLACE("부품교체", "REPLACE");

    /** 정비필요/부품교체는 사유 코멘트 필수. */
    val requiresNote: Boolean
        get() = this == MAINTENANCE || this == REPLACE

    companion object {
        /**
         * Null or unmatched wire values, e.g. "DONE", yield UNCHECKED rather than throwing.
         */
        fun fromWire(value: String?): ItemStatus =
            entries.firstOrNull { it.wire == value } ?: UNCHECKED
    }
}
