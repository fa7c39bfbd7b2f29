/*
 * Reports whether the device has NFC and whether it is switched on, and lets the user pick the
 * command mode by writing it into the SharedPreferences file named by CarStartApduService. The
 * start and stop buttons store KEY_COMMAND with KEY_ONESHOT set to false, then repaint both
 * buttons; at startup the stored mode is read, defaulting to CMD_STOP. While the fragment is
 * resumed, it is ApduLog's listener, and each notification is posted to the main thread to
 * re-render the whole log and scroll to its end. onPause removes the listener.
 */
package com.dortelio.imos_poc.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.shell
import com.dortelio.imos_poc.nfc.ApduLog
import com.dortelio.imos_poc.nfc.CarStartApduService

/**
 * NFC 진단 화면: NFC 사용 가능 여부 + 수신 명령 모드(시동 켜기/끄기 버튼색 토글) +
 * 서비스가 받은 APDU 로그.
 */
class NfcDiagnosticsFragment : Fragment() {

    /**
     * Opened with the file name CarStartApduService defines, so mode changes here land in that
     * service's preference file.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var modeText: TextView
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView

    /**
     * Main-looper handler, so listener callbacks touch views on the main thread whatever thread
     * calls them.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_nfc_diagnostics, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("NFC 진단", true)
        prefs = requireContext().getSharedPreferences(CarStartApduService.PREFS_NAME, Context.MODE_PRIVATE)
        val nfcStatus: TextView = view.findViewById(R.id.nfcStatus)
        startButton = view.findViewById(R.id.startButton)
        stopButton = view.findViewById(R.id.stopButton)
        modeText = view.findViewById(R.id.modeText)
        logText = view.findViewById(R.id.logText)
        logScroll = view.findViewById(R.id.logScroll)

        // A null adapter means no NFC hardware; it is tested first so that isEnabled is never read
        // on null.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
        nfcStatus.text = when {
            nfcAdapter == null -> "이 기기는 NFC를 지원하지 않습니다."
            !nfcAdapter.isEnabled -> "NFC가 꺼져 있습니다. 설정에서 켜주세요."
            else -> "NFC 사용 가능 ✓"
        }

        // 현재 모드 표시 (기본: 정지)
        updateMode(
            prefs.getString(CarStartApduService.KEY_COMMAND, CarStartApduService.CMD_STOP)
                ?: CarStartApduService.CMD_STOP
        )

        startButton.setOnClickListener { setMode(CarStartApduService.CMD_START) }
        stopButton.setOnClickListener { setMode(CarStartApduService.CMD_STOP) }
        // Only the log store is cleared here; the view is not refreshed directly by this click.
        view.findViewById<Button>(R.id.clearButton).setOnClickListener { ApduLog.clear() }
    }

    private fun setMode(mode: String) {
        // Every manual choice also resets KEY_ONESHOT to false. apply() writes in the background,
        // and updateMode repaints at once without waiting for it.
        prefs.edit()
            .putString(CarStartApduService.KEY_COMMAND, mode)
            .putBoolean(CarStartApduService.KEY_ONESHOT, false)
            .apply()
        updateMode(mode)
    }

    /** 선택된 모드 버튼은 진하게, 아닌 쪽은 회색으로. */
    private fun updateMode(mode: String) {
        // The label colour matches the highlighted button; for example, CMD_START gives "#2E7D32"
        // for both the start button and the mode text.
        val onColor = if (mode == CarStartApduService.CMD_START) "#2E7D32" else "#C62828"  // start=초록, stop=빨강
        // Any mode other than CMD_START, including an unexpected stored string, falls into the
        // stop branch.
        if (mode == CarStartApduService.CMD_START) {
            startButton.setBackgroundColor(Color.parseColor("#2E7D32"))
            startButton.setTextColor(Color.WHITE)
            stopButton.setBackgroundColor(Color.parseColor("#CCCCCC"))
            stopButton.setTextColor(Color.DKGRAY)
            modeText.text = "현재 모드: 시동 켜기\n태그하면 ON(시동) 명령 전송"
            modeText.setTextColor(Color.parseColor(onColor))
        } else {
            stopButton.setBackgroundColor(Color.parseColor("#C62828"))
            stopButton.setTextColor(Color.WHITE)
            startButton.setBackgroundColor(Color.parseColor("#CCCCCC"))
            startButton.setTextColor(Color.DKGRAY)
            modeText.text = "현재 모드: 시동 끄기\n태그하면 OFF(정지) 명령 전송"
            modeText.setTextColor(Color.parseColor(onColor))
        }
    }

    override fun onResume() {
        super.onResume()
        // Assigning the listener replaces any previous one. The immediate refreshLog shows entries
        // logged while the screen was paused.
        ApduLog.listener = { uiHandler.post { refreshLog() } }
        refreshLog()
    }

    override fun onPause() {
        super.onPause()
        ApduLog.listener = null
    }

    private fun refreshLog() {
        logText.text = ApduLog.text()
        // Posted so the scroll runs after the TextView has laid out the new text, and FOCUS_DOWN
        // lands on the newest line.
        logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
    }
}
