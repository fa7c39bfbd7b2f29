package com.dortelio.imos_poc.model

/** 링크 종류와 표시 아이콘. */
enum class LinkKind(val icon: String) {
    PAGE("🔗"),
    VIDEO("▶"),
    DOWNLOAD("⬇"),
    CALL("📞");

    /**
     * Matches the constant name exactly, so lowercase "video" also falls back to PAGE.
     */
    companion object {
        /** 알 수 없는 값은 PAGE 로 둔다. */
        fun fromWire(value: String?): LinkKind =
            entries.firstOrNull { it.name == value } ?: PAGE
    }
}
