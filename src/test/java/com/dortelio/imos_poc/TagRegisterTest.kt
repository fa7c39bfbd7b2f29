/*
 * Drives the NFC tag registration screen against the in-memory backend. Each test logs in as
 * manager, opens the register card, picks an untagged target, simulates a tag read and registers
 * it. It then checks both the screen and the backend's stored tags. Both tests register the same
 * free UID, read through the `tag` helper straight from BackendStub.backend.
 */
package com.dortelio.imos_poc

import android.view.View
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.ui.TagRegisterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.BackendStub

class TagRegisterTest : FieldJobsBase() {
    /**
     * Both tests register this UID. Backend.newUid refuses a UID that is already stored, so each
     * test needs backend state without the other test's tag.
     */
    private val free = "04D1E2F3A4B5C6"

    private fun openRegister() {
        login("manager", "manager123")
        openCard("NFC 태그 등록")
        waitScreen<TagRegisterFragment>()
        // Waits for the untagged-list notice so the assertions that follow do not read the screen
        // before the list has arrived.
        waitUntil("list") { text(R.id.listNotice).startsWith("태그 없는") }
    }

    /**
     * Reads the stub backend's stored tags, so assertions check what the server kept rather than
     * what the UI shows; gives null when no tag has that UID.
     */
    private fun tag(uid: String) = BackendStub.backend!!.s.tags.firstOrNull { it.uid == uid }

    @Test
    fun managerPicksUntaggedEquipmentScansAndRegistersTheTag() {
        openRegister()
        assertEquals("태그 없는 장비 1대 — 태그를 붙일 장비를 고르세요", text(R.id.listNotice))
        tapText("습식청소기 3호", view(R.id.targetList))
        assertEquals(View.VISIBLE, view(R.id.tagPanel).visibility)
        assertEquals("한빛물류센터 · CC-500 · CC5-0003", text(R.id.selectedMeta))
        // Register stays disabled while no tag has been read for the chosen equipment.
        assertFalse(view(R.id.btnRegister).isEnabled)

        tapTag(free)
        assertEquals("읽은 태그  $free", text(R.id.scanState))
        click(R.id.btnRegister)
        waitUntil("registered") { toast() == "장비 태그 등록 완료 — $free" }
        assertEquals("EQ-103", tag(free)!!.equipmentId)
        waitUntil("list reloaded") { text(R.id.listNotice) == "태그 없는 장비가 없습니다 — 모두 발급됐습니다." }
        assertEquals(View.GONE, view(R.id.tagPanel).visibility)
        assertNotNull(ImosRepository.master.tagByUid(free))
    }

    @Test
    fun chargerSearchNeedsSelectionBeforeScanAndRefusesAUsedTag() {
        openRegister()
        click(R.id.kindCharger)
        assertEquals("태그 없는 충전기 1대 — 태그를 붙일 충전기를 고르세요", text(R.id.listNotice))
        type(R.id.searchInput, "없는것"); idle()
        assertEquals("'없는것' 에 해당하는 충전기가 없습니다.", text(R.id.listNotice))
        type(R.id.searchInput, "공용"); idle()
        assertTrue(texts(view(R.id.targetList)).contains("충전기 C (공용)"))

        tapTag(free)
        assertEquals("먼저 충전기를 고르세요", toast())
        tapText("충전기 C (공용)", view(R.id.targetList))
        // This UID is already in the backend's tags. Backend.newUid refuses it with 409 and the
        // "already registered" message awaited below.
        tapTag("04C0FFEE000011")
        click(R.id.btnRegister)
        waitUntil("refused") { dialog()?.let { dialogText().contains("이미 등록된 태그입니다. (UID 04C0FFEE000011)") } == true }
        press()
        // After the refusal the chosen charger is kept, so the free UID can be scanned and
        // registered without choosing again.
        assertEquals("충전기 C (공용)", text(R.id.selectedName))

        tapTag(free)
        click(R.id.btnRegister)
        waitUntil("registered") { toast() == "충전기 태그 등록 완료 — $free" }
        assertEquals("CH-13", tag(free)!!.chargerId)
    }
}
