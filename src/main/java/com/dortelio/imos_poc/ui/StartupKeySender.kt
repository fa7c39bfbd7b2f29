/*
 * Sends a power on or off command to equipment when the user holds the phone near it as an
 * emulated card. After the user confirms, arm stores the command and a one-shot flag in the
 * preferences that CarStartApduService reads. waitForTag then shows a waiting dialog, suppresses
 * the shell's tag reader and registers an HceEvents callback. When that callback fires, the dialog
 * closes, a pending log is queued and a sync starts. Both the dismiss listener and dispose clear
 * the callback and restore the tag reader.
 */
package com.dortelio.imos_poc.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.ShellHost
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.SyncManager
import com.dortelio.imos_poc.data.local.PendingQueue
import com.dortelio.imos_poc.model.StartupAction
import com.dortelio.imos_poc.nfc.CarStartApduService
import com.dortelio.imos_poc.nfc.HceEvents
import java.util.UUID
import kotlinx.coroutines.launch

/** 장비에 읽혀 기동/정지 명령을 보내는 휴대폰(카드 에뮬레이션) 송신기. */
class StartupKeySender(private val fragment: Fragment) {

    /**
     * HceEvents callbacks are posted here, so the dialog and toast work runs on the main thread
     * whichever thread reports the send.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the waiting dialog only while it is open, so dispose can close it.
     */
    private var waitDialog: AlertDialog? = null

    fun bind(bar: View) {
        bar.findViewById<View>(R.id.btnPowerOn).setOnClickListener {
            confirmAndSend(StartupAction.ON)
        }
        bar.findViewById<View>(R.id.btnPowerOff).setOnClickListener {
            confirmAndSend(StartupAction.OFF)
        }
    }

    /** 명령을 전송하기 전에 확인을 받는다. */
    private fun confirmAndSend(action: StartupAction) {
        val dlg = AlertDialog.Builder(fragment.requireContext())
            .setTitle("장비 전원")
            .setMessage("${action.label} 명령을 전송할까요?")
            .setPositiveButton("확인") { _, _ ->
                arm(action)
                // arm runs first so the preferences already hold the command before the phone is
                // tapped.
                waitForTag(action)
            }
            .setNegativeButton("취소", null)
        UiSupport.showBig(dlg)
    }

    /** 다음 태그 1회에 명령을 실어 보내도록 HCE 설정을 저장한다. */
    private fun arm(action: StartupAction) {
        val cmd = if (action == StartupAction.ON) CarStartApduService.CMD_START else CarStartApduService.CMD_STOP
        fragment.requireContext().getSharedPreferences(CarStartApduService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(CarStartApduService.KEY_COMMAND, cmd)
            .putBoolean(CarStartApduService.KEY_ONESHOT, true)
            .apply()
    }

    private fun waitForTag(action: StartupAction) {
        val dlg = AlertDialog.Builder(fragment.requireContext())
            .setTitle(action.label)
            .setMessage("장비 옆에 휴대폰을 대주세요")
            .setNegativeButton("취소", null)
            .create()
        // Tag reading stays suppressed until the dialog is dismissed, whether by cancel, by a sent
        // command or by dispose.
        fragment.shell().suppressTagReader(true)
        dlg.setOnDismissListener {
            // 명령 전송 콜백을 해제한다.
            HceEvents.onCommandSent = null
            if (fragment.isAdded) fragment.shell().suppressTagReader(false)
            // The field is cleared only if it still points at this dialog, so a newer waiting
            // dialog is not forgotten.
            if (waitDialog === dlg) waitDialog = null
        }
        HceEvents.onCommandSent = {
            main.post {
                // Nothing runs once the fragment is detached, because requireContext would throw.
                if (!fragment.isAdded) return@post
                // Dismissing runs the listener above, which unregisters this callback so a later
                // send is not logged again.
                dlg.dismiss()
                recordLog(action)
                Toast.makeText(
                    fragment.requireContext(),
                    "${action.label} 명령을 전송했습니다",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        waitDialog = dlg
        dlg.show()
        UiSupport.enlarge(dlg)
    }

    /** 전송한 명령을 대기 로그에 추가하고 동기화한다. */
    private fun recordLog(action: StartupAction) {
        // No log is queued when there is no current inspection or it has no equipment.
        val insp = AppState.currentInspection ?: return
        val equip = insp.equipment ?: return
        ImosRepository.pending.addLog(
            PendingQueue.PendingLog(
                clientLogId = UUID.randomUUID().toString(),
                equipmentId = equip.id,
                equipmentName = equip.name,
                action = action.wire,
                occurredAt = System.currentTimeMillis(),
                location = equip.locationLabel(),
            )
        )
        // The sync runs in the fragment's lifecycle scope and is cancelled if the fragment is
        // destroyed; the cast assumes the host is MainActivity.
        fragment.lifecycleScope.launch {
            SyncManager.sync()
            if (fragment.isAdded) (fragment.requireActivity() as MainActivity).refreshOnlineState()
        }
    }

    /**
     * Uses the nullable activity with a safe cast instead of shell(), so it also works after the
     * fragment has detached.
     */
    fun dispose() {
        waitDialog?.dismiss()
        waitDialog = null
        HceEvents.onCommandSent = null
        (fragment.activity as? ShellHost)?.suppressTagReader(false)
    }
}
