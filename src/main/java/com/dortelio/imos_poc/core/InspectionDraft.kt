package com.dortelio.imos_poc.core

import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.local.PendingQueue
import com.dortelio.imos_poc.data.net.EquipmentDto
import com.dortelio.imos_poc.model.ItemStatus
import java.util.UUID

/**
 * In-memory inspection state that survives fragment navigation.
 */
class InspectionDraft(
    val equipment: EquipmentDto,
    val tagUid: String,
    templateItems: List<Triple<Int, String, Boolean>>,  // seq, name, required
) {
    class Item(
        val seq: Int,
        val name: String,
        val required: Boolean = true,
    ) {
        var status: ItemStatus = ItemStatus.UNCHECKED
        var note: String = ""
        var savedAt: Long? = null
        val photoPaths: MutableList<String> = mutableListOf()
    }

    /** Stable id for this inspection, generated once per draft. */
    val clientInspectionId: String = UUID.randomUUID().toString()
    /** Time the tag was verified (draft creation). */
    val visitVerifiedAt: Long = System.currentTimeMillis()
    /** Time the checklist was opened; same as visitVerifiedAt. */
    val startedAt: Long = visitVerifiedAt
    var finishedAt: Long? = null

    val items: List<Item> = templateItems.map { (seq, name, required) ->
        Item(seq, name, required)
    }

    val uncheckedCount: Int get() = items.count { it.status == ItemStatus.UNCHECKED }
    /** 미점검이면서 필수인 항목 수 */
    val requiredUncheckedCount: Int get() = items.count { it.status == ItemStatus.UNCHECKED && it.required }
    fun count(status: ItemStatus) = items.count { it.status == status }

    /**
     * 점검 결과를 로컬 큐에 넣는다. finishedAt이 없으면 지금 시각으로 정한다.
     */
    fun enqueue(summaryNote: String) {
        val finishTime = finishedAt ?: System.currentTimeMillis().also { finishedAt = it }
        ImosRepository.pending.addInspection(
            PendingQueue.PendingInspection(
                clientInspectionId = clientInspectionId,
                equipmentId = equipment.id,
                equipmentName = equipment.name,
                visitVerifiedAt = visitVerifiedAt,
                startedAt = startedAt,
                finishedAt = finishTime,
                summaryNote = summaryNote,
                items = items.map {
                    PendingQueue.PendingItem(
                        seq = it.seq,
                        name = it.name,
                        status = it.status.wire,
                        note = it.note,
                        required = it.required,
                        savedAt = it.savedAt,
                        photoPaths = it.photoPaths.toList(),
                    )
                },
            ),
        )
    }

    companion object {
        /**
         * 표준 템플릿 뒤에 해당 장치의 항목을 이어 붙이고, 이어 붙인 항목의 seq는
         * 템플릿 항목 수 다음 번호부터 매긴다. 템플릿이 없거나 비어 있으면 null.
         */
        fun create(equipment: EquipmentDto, tagUid: String): InspectionDraft? {
            val template = ImosRepository.master.getChecklistTemplate() ?: return null
            if (template.items.isEmpty()) return null
            val extras = ImosRepository.master.equipmentChecklist(equipment.id)
            val base = template.items.map { Triple(it.seq, it.name, it.required) }
            val extra = extras.mapIndexed { i, x ->
                Triple(template.items.size + i + 1, x.name, x.required)
            }
            return InspectionDraft(equipment, tagUid, base + extra)
        }
    }
}
