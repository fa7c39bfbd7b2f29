package com.dortelio.imos_poc.data.net

data class TagDto(
    val uid: String,
    val kind: String,
    val equipmentId: String?,
    val siteId: String,
    val label: String? = null,
    /** Empty/null = open to any equipment. Matched case-insensitively
     *  against the model. */
    val compatibleModels: List<String>? = null,
    val active: Boolean = true,
) {
    /** True when this tag may be attached to an asset of [model]. A missing
     *  model only conflicts when the tag is actually restricted. */
    fun accepts(model: String?): Boolean {
        val restriction = compatibleModels
        if (restriction.isNullOrEmpty()) return true
        // A restricted tag rejects an unknown model rather than assuming it fits.
        if (model == null) return false
        // Whole-string match only: ["ab-12"] accepts "AB-12" but rejects "AB-123".
        return restriction.any { it.equals(model, ignoreCase = true) }
    }
}
