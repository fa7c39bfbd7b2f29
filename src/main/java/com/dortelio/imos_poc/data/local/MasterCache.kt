package com.dortelio.imos_poc.data.local

import android.content.Context
import com.dortelio.imos_poc.data.net.BootstrapDto
import com.dortelio.imos_poc.data.net.ChecklistTemplateDto
import com.dortelio.imos_poc.data.net.ChecklistTemplateItemDto
import com.dortelio.imos_poc.data.net.EquipmentDto
import com.dortelio.imos_poc.data.net.FaqDto
import com.dortelio.imos_poc.data.net.PrecheckStageDto
import com.dortelio.imos_poc.data.net.SiteDto
import com.dortelio.imos_poc.data.net.TagDto
import com.google.gson.Gson

/**
 * Master data aus dem Bootstrap, offline in den SharedPreferences gecacht und im Speicher gehalten.
 * UID-Lookup normalisiert (nur Ziffern, a-f, → Uppercase).
 */
class MasterCache(context: Context) {

    /**
     * The application context keeps the cache from holding an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    @Volatile private var cached: BootstrapDto? = null

    fun save(data: BootstrapDto) {
        // Memory is updated at once, while apply() writes to disk asynchronously.
        cached = data
        prefs.edit()
            .putString(KEY_DATA, gson.toJson(data))
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun get(): BootstrapDto? {
        // There is no lock, so concurrent first calls may each parse the JSON. The last result
        // written wins.
        cached?.let { return it }
        val json = prefs.getString(KEY_DATA, null) ?: return null
        // Unparsable JSON yields null and leaves the memory cache empty, so every later call reads
        // and parses the stored JSON again.
        return runCatching { gson.fromJson(json, BootstrapDto::class.java) }
            .getOrNull()
            .also { cached = it }
    }

    /** Zeitpunkt des letzten Speicherns (ms); 0, wenn noch nichts gespeichert wurde. */
    fun savedAt(): Long = prefs.getLong(KEY_SAVED_AT, 0L)

    fun clear() {
        cached = null
        // This clears the whole prefs file, so savedAt() returns 0 afterwards.
        prefs.edit().clear().apply()
    }

    fun getEquipment(): List<EquipmentDto> = get()?.equipment ?: emptyList()
    fun getSites(): List<SiteDto> = get()?.sites ?: emptyList()
    fun equipmentById(id: String?): EquipmentDto? = getEquipment().firstOrNull { it.id == id }

    /** Tag per UID; UID wird vorher normalisiert, Vergleich ohne Groß-/Kleinschreibung. */
    fun tagByUid(uid: String): TagDto? {
        val norm = normalizeUid(uid)
        // Only the scanned UID is normalized. A stored tag UID that contains separators never
        // matches.
        return get()?.tags?.firstOrNull { it.uid.equals(norm, ignoreCase = true) }
    }

    /** Vorprüfung für eine Zielstufe; bei “OFF” zuerst die Variante “<stage>_OFF”, sonst die Stufe selbst. */
    fun precheck(stage: String, action: String = "ON"): PrecheckStageDto? {
        val map: Map<String, PrecheckStageDto>? = get()?.prechecks
        return if (action == "OFF") {
            // "OFF" prefers "<stage>_OFF" and falls back to the plain stage entry.
            map?.get("${stage}_OFF") ?: map?.get(stage)
        } else {
            map?.get(stage)
        }
    }

    /** Checkliste aus dem Bootstrap, offlinefähig im Cache. */
    fun getChecklistTemplate(): ChecklistTemplateDto? = get()?.checklistTemplate
    fun equipmentChecklist(equipmentId: String): List<ChecklistTemplateItemDto> =
        get()?.equipmentChecklists?.get(equipmentId) ?: emptyList()

    /** FAQ aus dem Bootstrap, offlinefähig. */
    fun getFaq(): List<FaqDto> = get()?.faq ?: emptyList()

    /** Startup-Freshness-Fenster (ms): startup.sessionValidMs, sonst startupValidMs, sonst 30 Minuten. */
    fun getStartupSessionValidMs(): Long =
        get()?.let { it.startup?.sessionValidMs ?: it.startupValidMs } ?: DEFAULT_VALID_MS

    fun getStartupRestartValidMs(): Long = get()?.startup?.restartValidMs ?: DEFAULT_VALID_MS

    /** Gültigkeit der Vorprüfung aus dem Bootstrap; 0, wenn nicht gesetzt. */
    fun getStartupPrecheckValidMs(): Long = get()?.startup?.precheckValidMs ?: 0L
    fun getStartupPrecheckValidDays(): Int = get()?.startup?.precheckValidDays ?: 0

    companion object {
        private const val PREFS = "imos_master"
        private const val KEY_DATA = "bootstrap"
        private const val KEY_SAVED_AT = "saved_at"
        /**
         * 30 × 60,000 = 1,800,000 ms.
         */
        private const val DEFAULT_VALID_MS = 30L * 60_000L

        /** UID normalisieren: nur Ziffern und a-f/A-F behalten, dann Uppercase. */
        fun normalizeUid(uid: String): String =
            buildString {
                // Char.isDigit() also accepts non-ASCII Unicode digits, so those are kept as well.
                // For example, "04:a1-ff" becomes "04A1FF".
                for (c in uid) if (c.isDigit() || c in 'a'..'f' || c in 'A'..'F') {
                    append(c)
                }
            }.uppercase()
    }
}
