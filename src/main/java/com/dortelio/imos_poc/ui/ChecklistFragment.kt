/*
 * Shows the current inspection's items as tappable cards and keeps a progress line that counts
 * unchecked required and optional items. onViewCreated builds one ItemHolder per item from
 * AppState.currentInspection. Each holder's dialog lets the user set a status, a note and camera
 * photos, and writes them back into the item only when saving passes validation. Photos come
 * through one camera launcher registered in onCreate; the target file and destination list wait in
 * pendingPhotoFile and pendingPhotoTarget until the result arrives. Thumbnails are decoded with
 * power-of-two subsampling, and photo files are deleted from the cache as the dialogs drop them.
 */
package com.dortelio.imos_poc.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.InspectionDraft
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.model.ItemStatus
import com.google.android.material.button.MaterialButtonToggleGroup
import java.io.File

class ChecklistFragment : Fragment() {

    /**
     * Where a captured photo goes: the dialog's working path list, plus the callback that redraws
     * that dialog's photo count and strip.
     */
    private class PhotoTarget(
        val draft: MutableList<String>,
        val onChanged: () -> Unit,
    )

    /**
     * Created lazily, bound to the view in onViewCreated and disposed in onDestroyView, so its use
     * follows the view's lifetime.
     */
    private val powerSender by lazy { StartupKeySender(this) }

    /**
     * One holder per inspection item, in item order; cleared before rebuilding so a recreated view
     * does not count items twice in updateProgressNote.
     */
    private val holders = mutableListOf<ItemHolder>()
    private lateinit var progressNote: TextView

    /**
     * Set just before the camera launch and read back in the result callback; only one capture can
     * be pending, and a new capture overwrites both fields.
     */
    private var pendingPhotoFile: File? = null
    private var pendingPhotoTarget: PhotoTarget? = null

    private lateinit var takePicture: ActivityResultLauncher<Uri>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment starts. The callback clears the pending pair first, then adds the path only on
        // success with an existing file; otherwise it removes the leftover file.
        takePicture = registerForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { success ->
            val file = pendingPhotoFile
            val target = pendingPhotoTarget
            pendingPhotoFile = null
            pendingPhotoTarget = null
            if (success && file != null && file.exists() && target != null) {
                target.draft.add(file.absolutePath)
                target.onChanged()
            } else {
                file?.delete() // 촬영 취소 시 빈 파일 정리
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_checklist, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("점검 · 3/4", true)
        view.findViewById<StepProgressBar>(R.id.stepBar).setProgress(3, 4)
        progressNote = view.findViewById(R.id.checklistProgressNote)

        powerSender.bind(view)

        // With no current inspection there is nothing to list, so the screen goes home and skips
        // the rest of setup.
        val inspection = AppState.currentInspection ?: run {
            (requireActivity() as MainActivity).goHome()
            return
        }

        val container = view.findViewById<LinearLayout>(R.id.checklistContainer)
        holders.clear()
        inspection.items.forEach { item ->
            val holder = ItemHolder(item, container)
            holders.add(holder)
            container.addView(holder.card)
        }
        updateProgressNote()

        view.findViewById<Button>(R.id.btnSummary).setOnClickListener {
            shell().navigateTo(InspectionSummaryFragment())
        }
    }

    override fun onDestroyView() {
        powerSender.dispose()
        super.onDestroyView()
    }

    /**
     * Required items take priority. Two required items unchecked gives the first message with 2.
     * With all required items done but one optional item unchecked, the second message shows 1.
     * With nothing unchecked, the last message shows.
     */
    private fun updateProgressNote() {
        val pendingRequired = holders.count {
            it.item.status == ItemStatus.UNCHECKED && it.item.required
        }
        val pendingOptional = holders.count {
            it.item.status == ItemStatus.UNCHECKED && !it.item.required
        }
        progressNote.text = when {
            pendingRequired > 0 -> "필수 미점검 ${pendingRequired}개 — 점검해야 완료할 수 있습니다"
            pendingOptional > 0 -> "필수 항목 완료 ( 선택 ${pendingOptional}개 미점검 )"
            else -> "모든 항목을 점검했습니다"
        }
    }

    /**
     * Returns null when no button is checked, which the save handler rejects with a toast.
     */
    private fun statusFor(group: MaterialButtonToggleGroup): ItemStatus? = when (group.checkedButtonId) {
        R.id.segNormal -> ItemStatus.NORMAL
        R.id.segMaint -> ItemStatus.MAINTENANCE
        R.id.segReplace -> ItemStatus.REPLACE
        else -> null
    }

    /**
     * UNCHECKED maps to -1, which matches no button; openDialog calls this only for other statuses
     * and uses clearChecked for UNCHECKED.
     */
    private fun buttonIdFor(status: ItemStatus): Int = when (status) {
        ItemStatus.NORMAL -> R.id.segNormal
        ItemStatus.MAINTENANCE -> R.id.segMaint
        ItemStatus.REPLACE -> R.id.segReplace
        ItemStatus.UNCHECKED -> -1
    }

    /**
     * The file goes in cacheDir/photos under a millisecond timestamp name. FileProvider turns it
     * into a content URI so the camera app can write into this app's private cache.
     */
    private fun capturePhoto(target: PhotoTarget) {
        val dir = File(requireContext().cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "insp_${System.currentTimeMillis()}.jpg")
        val uri = androidx.core.content.FileProvider.getUriForFile(
            requireContext(), "com.dortelio.imos_poc.fileprovider", file,
        )
        pendingPhotoFile = file
        pendingPhotoTarget = target
        // If no app can take the camera intent, the pending pair is reset and the empty file
        // removed, so a later result cannot pick them up.
        try {
            takePicture.launch(uri)
        } catch (e: android.content.ActivityNotFoundException) {
            pendingPhotoFile = null
            pendingPhotoTarget = null
            file.delete()
            UiSupport.toast(this, "카메라를 사용할 수 있는 앱이 없습니다")
        }
    }

    /** 목표 픽셀 크기에 맞춰 샘플링한 썸네일. 원본 풀디코딩을 피해 OOM 방지 */
    private fun thumbnailOf(path: String, targetPx: Int): Bitmap? {
        // The sample size doubles while half the current width still reaches the target. For
        // example, width 4000 with target 216 yields 2, 4, 8 and 16, then stops because 4000/32 =
        // 125 is below 216; the decoded width is 250.
        var sample = 1
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(path, bounds)
        // A non-positive width means the bounds pass could not read the file as an image, so there
        // is no thumbnail.
        if (bounds.outWidth <= 0) return null
        while (bounds.outWidth / (sample * 2) >= targetPx) sample *= 2
        return android.graphics.BitmapFactory.decodeFile(
            path, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    /** 저장된 사진 썸네일 줄을 다시 그린다. 썸네일 탭 → 크게 보기/삭제 */
    private fun renderPhotoStrip(strip: LinearLayout, draft: MutableList<String>, onChanged: () -> Unit) {
        strip.removeAllViews()
        // Thumbnails are 72dp with an 8dp end margin; at density 3.0 that is 216 px and 24 px.
        val sizePx = (72 * resources.displayMetrics.density).toInt()
        val marginPx = (8 * resources.displayMetrics.density).toInt()
        // Paths whose file cannot be decoded get no thumbnail but stay in the list and in the
        // count.
        draft.toList().forEach { path ->
            val bmp = thumbnailOf(path, sizePx) ?: return@forEach
            val iv = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply { marginEnd = marginPx }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(bmp)
                contentDescription = "점검 사진"
                setOnClickListener { showPhotoViewer(path, draft, onChanged) }
            }
            strip.addView(iv)
        }
    }

    /** 사진 크게 보기 — 닫기 / 이 사진 삭제 */
    private fun showPhotoViewer(path: String, draft: MutableList<String>, onChanged: () -> Unit) {
        // Sampling against the screen width keeps the decoded image at least that wide, unless the
        // photo itself is narrower.
        val bigPx = resources.displayMetrics.widthPixels
        val bmp = thumbnailOf(path, bigPx) ?: run {
            UiSupport.toast(this, "사진 파일을 열 수 없습니다")
            return
        }
        val iv = ImageView(requireContext()).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(bmp)
        }
        AlertDialog.Builder(requireContext())
            .setView(iv)
            .setPositiveButton("닫기", null)
            .setNegativeButton("삭제") { _, _ ->
                draft.remove(path)
                // Only a photo no saved item lists leaves the disk now; a saved one goes when the item
                // dialog is saved, so a cancel keeps it.
                val saved = AppState.currentInspection?.items.orEmpty().any { path in it.photoPaths }
                if (!saved) File(path).delete()
                // Redraws the dialog's count and strip so the removed photo disappears at once.
                onChanged()
            }
            .show()
    }

    /**
     * Owns one row card: it fills the name, with the optional suffix for non-required items, and
     * opens the edit dialog on a header tap. After a save it redraws the badge and the note and
     * photo icons. It is an inner class so it can use the fragment's inflater and helpers.
     */
    inner class ItemHolder(val item: InspectionDraft.Item, parent: ViewGroup) {
        val card: View = layoutInflater.inflate(R.layout.view_checklist_row, parent, false)
        private val name: TextView = card.findViewById(R.id.itemName)
        private val badge: TextView = card.findViewById(R.id.itemBadge)
        private val iconNote: TextView = card.findViewById(R.id.itemIconNote)
        private val iconPhoto: TextView = card.findViewById(R.id.itemIconPhoto)

        init {
            name.text = if (item.required) item.name else "${item.name} (선택)"
            renderRow()
            card.findViewById<View>(R.id.itemHeader).setOnClickListener { openDialog() }
        }

        /**
         * The dialog edits only draftPaths and view state; the item itself changes only in the
         * positive-button handler.
         */
        private fun openDialog() {
            val dialogView = layoutInflater.inflate(R.layout.dialog_checklist_item, null)
            val segGroup = dialogView.findViewById<MaterialButtonToggleGroup>(R.id.segGroup)
            val detail = dialogView.findViewById<LinearLayout>(R.id.itemDetail)
            val noteInput = dialogView.findViewById<EditText>(R.id.itemNote)
            val photoCount = dialogView.findViewById<TextView>(R.id.photoCount)
            val photoStrip = dialogView.findViewById<LinearLayout>(R.id.photoStrip)

            // 작업 중인 사진 목록 (취소 시 버려지도록 복사본으로 편집)
            val draftPaths = item.photoPaths.toMutableList()

            noteInput.setText(item.note)
            // The detail section holding the note and photos shows only for non-normal statuses;
            // the checked listener below applies the same rule as the user switches.
            if (item.status != ItemStatus.UNCHECKED) {
                segGroup.check(buttonIdFor(item.status))
                detail.visibility = if (item.status == ItemStatus.NORMAL) View.GONE else View.VISIBLE
            } else {
                // 미점검은 선택된 버튼이 없는 상태 (NORMAL 자동 선택 금지)
                segGroup.clearChecked()
                detail.visibility = View.GONE
            }
            // Passes itself as onChanged, so deleting a photo in the viewer refreshes both the
            // count and the strip.
            fun updatePhotoCount() {
                photoCount.text = if (draftPaths.isEmpty()) "" else "사진 ${draftPaths.size}장"
                renderPhotoStrip(photoStrip, draftPaths) { updatePhotoCount() }
            }
            updatePhotoCount()

            segGroup.addOnButtonCheckedListener { _, _, _ ->
                val s = statusFor(segGroup)
                detail.visibility = if (s == ItemStatus.NORMAL || s == null) View.GONE else View.VISIBLE
            }

            dialogView.findViewById<Button>(R.id.btnAddPhoto).setOnClickListener {
                capturePhoto(PhotoTarget(draftPaths) { updatePhotoCount() })
            }

            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(item.name)
                .setView(dialogView)
                .setPositiveButton("저장", null) // 검증 후 닫히도록 아래에서 재정의
                .setNegativeButton("취소", null)
                .create()
            dialog.show()
            UiSupport.enlarge(dialog)

            // Replacing the positive listener after show() keeps the dialog open when validation
            // fails; the builder's listener would have dismissed it on any tap.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val status = statusFor(segGroup)
                if (status == null) {
                    UiSupport.toast(this@ChecklistFragment, "상태를 선택하세요")
                    return@setOnClickListener
                }
                val typedNote = noteInput.text.toString().trim()
                // Checked only after a status is chosen; the note is trimmed first, so whitespace
                // alone counts as empty.
                if (status.requiresNote && typedNote.isEmpty()) {
                    UiSupport.toast(this@ChecklistFragment, "${status.label} 항목은 사유를 입력해야 합니다")
                    return@setOnClickListener
                }
                item.status = status
                // The saved list is replaced, not merged, so photos deleted in the dialog
                // disappear from the item, and their files from disk.
                item.photoPaths.filterNot { it in draftPaths }.forEach { File(it).delete() }
                item.photoPaths.clear()
                // Switching to NORMAL discards every working photo, including ones already saved
                // on the item, so photoPaths ends up empty.
                if (status == ItemStatus.NORMAL) {
                    // 정상 전환 시 사유/사진 모두 초기화
                    item.note = ""
                    draftPaths.forEach { File(it).delete() }
                } else {
                    item.note = typedNote
                    item.photoPaths.addAll(draftPaths)
                }
                // Stamped on each successful save; the row and the progress line are redrawn
                // before the dialog closes.
                item.savedAt = System.currentTimeMillis()
                renderRow()
                updateProgressNote()
                dialog.dismiss()
            }
        }

        /**
         * Takes the badge from the status and shows each icon only when the item has a note or at
         * least one photo path.
         */
        private fun renderRow() {
            StatusBadge.apply(badge, item.status)
            iconNote.visibility = if (item.note.isNotEmpty()) View.VISIBLE else View.GONE
            iconPhoto.visibility = if (item.photoPaths.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
