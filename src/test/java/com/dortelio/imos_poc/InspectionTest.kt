/*
 * Tests the inspection flow from tagging EQ-101 through the visit screen, the checklist's item
 * dialog and the summary to completion. Online, completion sends the result with its photo and
 * leaves the pending queue empty. Offline, the result waits in the queue until a tap on the
 * header's online indicator pushes it. The third test checks the item dialog's validation, the
 * photo rules and that unchecked required items block completion.
 */
package com.dortelio.imos_poc

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.EditText
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.ui.ChecklistFragment
import com.dortelio.imos_poc.ui.InspectionDoneFragment
import com.dortelio.imos_poc.ui.InspectionSummaryFragment
import com.dortelio.imos_poc.ui.InspectionTagFragment
import com.dortelio.imos_poc.ui.VisitConfirmedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.BackendStub
import java.io.File

class InspectionTest : FieldJobsBase() {
    private val rows get() = view(R.id.checklistContainer) as ViewGroup

    /** Worker tags EQ-101 and reaches the checklist. */
    private fun startChecklist() {
        login("worker", "worker123")
        openCard("점검 시작")
        waitScreen<InspectionTagFragment>()
        tapTag("04A1B2C3D4E501")
        waitScreen<VisitConfirmedFragment>()
        assertEquals("장비:  습식청소기 1호", text(R.id.infoEquipment))
        click(R.id.btnStartInspection)
        waitScreen<ChecklistFragment>()
    }

    /** Opens row [i], picks [status] (a segment id), types [note], takes [photos] pictures and saves. */
    private fun fillRow(i: Int, status: Int?, note: String = "", photos: Int = 0) {
        // Tapping a row header opens the item dialog. A null status leaves the segments untouched,
        // which exercises the missing-status check.
        rows.getChildAt(i).findViewById<android.view.View>(R.id.itemHeader).performClick(); idle()
        val d = dialog()!!
        status?.let { d.findViewById<android.view.View>(it)!!.performClick() }
        d.findViewById<EditText>(R.id.itemNote)!!.setText(note)
        repeat(photos) {
            // Each add-photo tap starts a camera activity for result, with an EXTRA_OUTPUT uri
            // naming the target file.
            d.findViewById<android.view.View>(R.id.btnAddPhoto)!!.performClick(); idle()
            // The camera app writes a JPEG where it was asked to, then answers OK.
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult.intent
            val uri = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // Writes a small 8x8 JPEG under the cache photos directory, using the uri's last
            // segment as the file name.
            File(app.cacheDir, "photos/${uri.lastPathSegment}").outputStream().use {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
            shadow.receiveResult(started, Activity.RESULT_OK, null); idle()
        }
        // The positive button saves the item, which runs the dialog's validation.
        press()
    }

    private fun completeAll() {
        // Fills three rows (normal, maintenance with a note and one photo, replacement with a
        // note) and leaves the other two empty. Completion still succeeds in the first test.
        fillRow(0, R.id.segNormal)
        fillRow(1, R.id.segMaint, "배터리 팽창", photos = 1)
        fillRow(2, R.id.segReplace, "패드 마모")
        click(R.id.btnSummary)
        waitScreen<InspectionSummaryFragment>()
    }

    @Test
    fun taggedEquipmentChecklistWithNoteAndPhotoIsSentWithItsPhoto() {
        startChecklist()
        // This equipment's checklist has five rows.
        assertEquals(5, rows.childCount)
        completeAll()
        assertTrue(texts(view(R.id.summaryCounts)).contains("1\n정상\n1\n정비필요\n1\n부품교체"))
        // The id is read before completing so the backend and the queue can be checked for this
        // exact inspection.
        val id = AppState.currentInspection!!.clientInspectionId
        click(R.id.btnComplete)
        waitScreen<InspectionDoneFragment>()
        assertTrue(texts(view(R.id.doneSummary)).contains("전송 상태\n전송됨"))
        val backend = BackendStub.backend!!
        assertTrue(id in backend.inspections)
        assertEquals(1, backend.photos.size)
        assertTrue(ImosRepository.pending.inspections().isEmpty())
    }

    @Test
    fun offlineResultWaitsInQueueAndHeaderTapPushesItWithPhoto() {
        startChecklist()
        completeAll()
        // The network goes down only after the summary is shown, so completion's sync fails and
        // the draft stays queued.
        setNetwork(false)
        click(R.id.btnComplete)
        waitScreen<InspectionDoneFragment>()
        assertTrue(texts(view(R.id.doneSummary)).contains("전송 상태\n전송 대기"))
        assertEquals(1, ImosRepository.pending.inspections().size)
        val backend = BackendStub.backend!!
        assertTrue(backend.inspections.isEmpty())

        setNetwork(true)
        // Tapping the online indicator starts a sync that pushes the queued result and its photo.
        click(R.id.headerOnline)
        waitUntil("push") { backend.inspections.isNotEmpty() }
        assertEquals(1, backend.photos.size)
        waitUntil("queue emptied") { ImosRepository.pending.inspections().isEmpty() }
    }

    @Test
    fun itemRulesStatusAndNoteRequiredNormalClearsNoteAndPhotosRequiredItemsBlockCompletion() {
        startChecklist()
        fillRow(0, null)
        assertEquals("상태를 선택하세요", toast())
        press(android.content.DialogInterface.BUTTON_NEGATIVE)
        // Replacement and maintenance both need a note; in the next call a note of only spaces
        // counts as empty.
        fillRow(0, R.id.segReplace)
        assertEquals("부품교체 항목은 사유를 입력해야 합니다", toast())
        press(android.content.DialogInterface.BUTTON_NEGATIVE)
        fillRow(0, R.id.segMaint, "  ")
        assertEquals("정비필요 항목은 사유를 입력해야 합니다", toast())
        press(android.content.DialogInterface.BUTTON_NEGATIVE)

        fillRow(0, R.id.segMaint, "소음", photos = 1)
        val item = AppState.currentInspection!!.items[0]
        val photo = File(item.photoPaths.single())
        assertTrue(photo.exists())
        // A saved photo deleted in the viewer stays when the item dialog is cancelled.
        rows.getChildAt(0).findViewById<android.view.View>(R.id.itemHeader).performClick(); idle()
        val itemDialog = dialog()!!
        itemDialog.findViewById<ViewGroup>(R.id.photoStrip)!!.getChildAt(0).performClick(); idle()
        press(android.content.DialogInterface.BUTTON_NEGATIVE)
        itemDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(photo.exists())
        assertEquals(listOf(photo.path), item.photoPaths)
        // Saving the row as normal clears its note and photos and deletes the photo file.
        fillRow(0, R.id.segNormal, "소음")
        assertEquals("", item.note)
        assertTrue(item.photoPaths.isEmpty())
        assertFalse(photo.exists())
        // Row 0 is done and two required rows remain, so the progress note reports 2.
        assertEquals("필수 미점검 2개 — 점검해야 완료할 수 있습니다", text(R.id.checklistProgressNote))

        click(R.id.btnSummary)
        waitScreen<InspectionSummaryFragment>()
        // The summary's complete button repeats the same block as a toast, and nothing is queued.
        click(R.id.btnComplete)
        assertEquals("필수 미점검 2개 — 점검해야 완료할 수 있습니다", toast())
        assertTrue(ImosRepository.pending.inspections().isEmpty())
    }
}
