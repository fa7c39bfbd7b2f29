/*
 * Lists active equipment and chargers that have no tag yet, filters them by the search text, and
 * lets the user pick one target before reading an NFC tag to attach to it. The tag arrives through
 * the shell's tag listener, which is set only between onResume and onPause. The tag is held as
 * pending state until the register button sends it. Fragment state is one selected target
 * (equipment or charger, never both), the pending scanned tag and a busy flag. A successful
 * registration refreshes the master data, clears the selection and reloads both lists, so the
 * tagged target drops out.
 */
package com.dortelio.imos_poc.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.AdminEquipmentDto
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.ChargerDto
import com.dortelio.imos_poc.nfc.NfcReader
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.launch

/**
 * NFC 태그 등록 — 태그 없는 장비 또는 충전기를 골라 읽은 태그를 1장씩 붙인다.
 */
class TagRegisterFragment : Fragment() {

    private lateinit var kindGroup: MaterialButtonToggleGroup
    private lateinit var searchInput: EditText
    private lateinit var listNotice: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var tagPanel: MaterialCardView
    private lateinit var selectedName: TextView
    private lateinit var selectedMeta: TextView
    private lateinit var scanState: TextView
    private lateinit var btnRegister: Button

    /**
     * Filled only by load, holding active equipment whose equipment-kind tag is null, and replaced
     * as a whole on each reload.
     */
    private var equipment: List<AdminEquipmentDto> = emptyList()

    /**
     * Holds active chargers with a null tagUid. It stays empty when the charger request fails.
     */
    private var chargers: List<ChargerDto> = emptyList()

    /**
     * At most one of these two is non-null, because each select method nulls the other and
     * clearSelection nulls both.
     */
    private var selectedEquipment: AdminEquipmentDto? = null
    private var selectedCharger: ChargerDto? = null
    /**
     * Reset on every selection change, so a tag read for one target can never be registered to
     * another.
     */
    private var scanned: NfcReader.TagRead? = null
    /**
     * True only while a register request runs. It blocks a second request and keeps the button
     * disabled in refreshPanel.
     */
    private var busy = false

    /**
     * Any checked id other than the charger button, including no checked button, means equipment
     * mode.
     */
    private val chargerMode: Boolean get() = kindGroup.checkedButtonId == R.id.kindCharger

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_tag_register, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("NFC 태그 등록", true)
        kindGroup = view.findViewById(R.id.kindGroup)
        searchInput = view.findViewById(R.id.searchInput)
        listNotice = view.findViewById(R.id.listNotice)
        listContainer = view.findViewById(R.id.targetList)
        tagPanel = view.findViewById(R.id.tagPanel)
        selectedName = view.findViewById(R.id.selectedName)
        selectedMeta = view.findViewById(R.id.selectedMeta)
        scanState = view.findViewById(R.id.scanState)
        btnRegister = view.findViewById(R.id.btnRegister)

        // Checked before the listener is added, so this default does not trigger clearSelection or
        // drawList before load.
        kindGroup.check(R.id.kindEquipment)
        // The listener also fires for the button being unchecked. Acting only on the checked one
        // avoids a second redraw, and switching kind drops the selection and any pending tag.
        kindGroup.addOnButtonCheckedListener { _, _, checked ->
            if (checked) { clearSelection(); drawList() }
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit redraws from the in-memory lists. No request is sent.
            override fun afterTextChanged(s: Editable?) { drawList() }
        })
        btnRegister.setOnClickListener { register() }

        // Only the status text warns here. The list still loads and targets can still be picked.
        if (!NfcReader.isAvailable(requireContext())) {
            scanState.text = "이 기기에서 NFC 를 사용할 수 없습니다"
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        // A tag read is taken only while this fragment is resumed, and onPause removes the
        // listener so reads on other screens are not captured.
        shell().setTagListener { onTag(it) }
    }

    override fun onPause() {
        shell().setTagListener(null)
        super.onPause()
    }

    /** 태그 없는 활성 장비·충전기 목록을 불러온다. 충전기 조회가 실패하면 빈 목록으로 둔다. */
    private fun load() {
        // Runs in the view lifecycle scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                equipment = ImosRepository.adminEquipment()
                    .filter { it.active && it.tagOf(StartupFlow.TAG_EQUIPMENT) == null }
                // Any charger failure becomes an empty list, so the equipment list still shows. An
                // ApiException from the equipment call goes to the catch block instead.
                chargers = runCatching { ImosRepository.adminChargers() }.getOrElse { emptyList() }
                    .filter { it.active && it.tagUid == null }
                // The fragment may have been detached during the suspended calls, and views must
                // not be touched then.
                if (!isAdded) return@launch
                drawList()
            } catch (e: ApiException) {
                if (!isAdded) return@launch
                listNotice.text = "목록을 불러오지 못했습니다 — ${e.message}"
                UiSupport.handleApiError(this@TagRegisterFragment, e, "태그 등록")
            }
        }
    }

    /**
     * Rebuilds all rows from scratch. The notice tells an empty candidate list apart from a query
     * with no match, e.g. 5 chargers and 2 matching "B" give the "2대" notice and 2 rows.
     */
    private fun drawList() {
        val query = searchInput.text.toString().trim()
        listContainer.removeAllViews()
        if (chargerMode) {
            val filtered = chargers.filter { it.matches(query) }
            listNotice.text = when {
                chargers.isEmpty() -> "태그 없는 충전기가 없습니다. 충전기는 웹 콘솔에서 먼저 등록합니다."
                filtered.isEmpty() -> "'$query' 에 해당하는 충전기가 없습니다."
                else -> "태그 없는 충전기 ${filtered.size}대 — 태그를 붙일 충전기를 고르세요"
            }
            for (c in filtered) {
                // The highlight is decided by id comparison, so it survives every redraw.
                listContainer.addView(buildRow(c.displayName(), c.summary(), selectedCharger?.id == c.id) {
                    selectCharger(c)
                })
            }
            return
        }
        val filtered = equipment.filter { it.matches(query) }
        listNotice.text = when {
            equipment.isEmpty() -> "태그 없는 장비가 없습니다 — 모두 발급됐습니다."
            filtered.isEmpty() -> "'$query' 에 해당하는 장비가 없습니다."
            else -> "태그 없는 장비 ${filtered.size}대 — 태그를 붙일 장비를 고르세요"
        }
        for (eq in filtered) {
            listContainer.addView(buildRow(eq.name, eq.summary(), selectedEquipment?.id == eq.id) {
                selectEquipment(eq)
            })
        }
    }

    /**
     * Builds one clickable two-line row: a bold title in gold when selected, navy otherwise, and a
     * gray caption.
     */
    private fun buildRow(title: String, meta: String, selected: Boolean, onClick: () -> Unit): View {
        val group = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Keeps each row at least the touch_min dimension tall.
            minimumHeight = resources.getDimensionPixelSize(R.dimen.touch_min)
            setPadding(dp(4), dp(12), dp(4), dp(12))
            isClickable = true
            isFocusable = true
            setBackgroundResource(UiSupport.selectableItemBackground(requireContext()))
            setOnClickListener { onClick() }
        }
        group.addView(TextView(requireContext()).apply {
            text = title
            setTextColor(color(if (selected) R.color.imos_gold else R.color.imos_navy))
            UiSupport.imosTextSize(this, R.dimen.text_body)
            setTypeface(typeface, Typeface.BOLD)
        })
        group.addView(TextView(requireContext()).apply {
            text = meta
            setTextColor(color(R.color.imos_gray))
            UiSupport.imosTextSize(this, R.dimen.text_caption)
        })
        return group
    }

    /**
     * Redraws the list so the highlight moves to the new row. The panel shows the read prompt
     * until a tag arrives.
     */
    private fun selectEquipment(item: AdminEquipmentDto) {
        selectedEquipment = item
        selectedCharger = null
        scanned = null
        tagPanel.visibility = View.VISIBLE
        selectedName.text = item.name
        selectedMeta.text = item.summary()
        refreshPanel()
        drawList()
    }

    private fun selectCharger(item: ChargerDto) {
        selectedCharger = item
        selectedEquipment = null
        scanned = null
        tagPanel.visibility = View.VISIBLE
        selectedName.text = item.displayName()
        selectedMeta.text = item.summary()
        refreshPanel()
        drawList()
    }

    /**
     * Does not redraw the list or the panel itself. Callers follow with drawList or load.
     */
    private fun clearSelection() {
        selectedEquipment = null
        selectedCharger = null
        scanned = null
        tagPanel.visibility = View.GONE
    }

    /**
     * Shows the tag uid and, when the tag carries text, a second line with it. Without a tag it
     * shows the read prompt.
     */
    private fun refreshPanel() {
        val read = scanned
        scanState.text = read?.let {
            listOfNotNull("읽은 태그  ${it.uid}", it.text?.let { text -> "태그 기록  $text" })
                .joinToString("\n")
        } ?: "등록할 태그를 휴대폰에 대주세요"
        // The button is enabled only with a pending tag and no request in flight.
        btnRegister.isEnabled = read != null && !busy
    }

    /** 방금 찍힌 태그를 등록 대기로 올린다 — 아직 아무것도 보내지 않는다. */
    private fun onTag(tag: NfcReader.TagRead) {
        if (!isAdded) return
        // A tag read with nothing selected is dropped with a toast naming the current kind, and
        // scanned stays null.
        if (selectedEquipment == null && selectedCharger == null) {
            UiSupport.toast(
                this,
                if (chargerMode) "먼저 충전기를 고르세요" else "먼저 장비를 고르세요",
            )
            return
        }
        // A newer read replaces any earlier unsent tag.
        scanned = tag
        refreshPanel()
    }

    private fun register() {
        val tag = scanned ?: return
        // Guards against a double tap while the previous request is still running.
        if (busy) return
        busy = true
        btnRegister.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // An early return from the else branch still passes through finally, so busy is
                // reset.
                val kind: String = when {
                    selectedCharger != null -> {
                        // A charger gets the uid only. An equipment tag is created with the
                        // equipment kind and the text read from the tag.
                        ImosRepository.attachChargerTag(selectedCharger!!.id, tag.uid)
                        "충전기 태그"
                    }
                    selectedEquipment != null -> {
                        ImosRepository.createTag(selectedEquipment!!.id, tag.uid, StartupFlow.TAG_EQUIPMENT, tag.text)
                        "장비 태그"
                    }
                    else -> return@launch
                }
                // 마스터를 새로 받는다 — 실패해도 등록은 끝난 상태다.
                runCatching { ImosRepository.refreshMaster() }
                // Registration has already succeeded at this point. Only the UI feedback is
                // skipped if the fragment is gone.
                if (!isAdded) return@launch
                UiSupport.toast(this@TagRegisterFragment, "$kind 등록 완료 — ${tag.uid}")
                // The reload fetches fresh lists in which the newly tagged target no longer
                // appears.
                clearSelection()
                load()
            } catch (e: ApiException) {
                if (isAdded) {
                    UiSupport.showBig(AlertDialog.Builder(requireContext())
                        .setTitle("등록할 수 없습니다")
                        .setMessage(e.message)
                        .setPositiveButton("확인", null))
                }
            } finally {
                // Runs after success, failure and early return alike. busy is reset even if the
                // fragment is no longer added.
                busy = false
                if (isAdded) refreshPanel()
            }
        }
    }

    /** 장비 검색 — 장비명·시리얼·모델·현장 어디든 걸린다. */
    private fun AdminEquipmentDto.matches(query: String): Boolean {
        // A blank query matches every item.
        if (query.isBlank()) return true
        // Case-insensitive substring match, with null fields treated as empty, e.g. "ab" matches
        // serial "XAB-1".
        val q = query.lowercase()
        return name.lowercase().contains(q)
            || serial.orEmpty().lowercase().contains(q)
            || model.orEmpty().lowercase().contains(q)
            || siteName.orEmpty().lowercase().contains(q)
    }

    /** 충전기 검색 — 충전기명·현장. */
    private fun ChargerDto.matches(query: String): Boolean {
        if (query.isBlank()) return true
        val q = query.lowercase()
        return label.orEmpty().lowercase().contains(q)
            || siteName.orEmpty().lowercase().contains(q)
    }

    /**
     * A charger without a label is named by the last 4 characters of its id, or by the whole id if
     * it is shorter.
     */
    private fun ChargerDto.displayName(): String =
        label ?: "충전기 ${id.takeLast(4)}"

    /**
     * Starts with the site, or "미출고" if there is none, then model and serial when not null. For
     * example, no site with model "M1" gives "미출고 · M1".
     */
    private fun AdminEquipmentDto.summary(): String =
        listOfNotNull(siteName ?: "미출고", model, serial).joinToString(" · ")

    private fun ChargerDto.summary(): String {
        val site = siteName ?: "미출고"
        // A null and an empty model list both produce the "all models" text.
        val compat = compatibleModels?.takeIf { it.isNotEmpty() }
            ?.let { "충전 가능: ${it.joinToString(", ")}" } ?: "모든 모델 충전"
        return listOfNotNull(site, compat).joinToString(" · ")
    }

    private fun color(id: Int) = ContextCompat.getColor(requireContext(), id)

    /**
     * Converts dp to pixels by truncating. At density 2.75, dp(12) gives 33.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
