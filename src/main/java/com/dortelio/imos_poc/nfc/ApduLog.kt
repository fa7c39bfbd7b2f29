package com.dortelio.imos_poc.nfc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 수신한 APDU를 보여주기 위한 메모리 내 로그(최근 N줄).
 * 백그라운드 스레드(HCE 서비스 등)에서도 append 가능.
 */
object ApduLog {
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** 변경 발생 시 호출(호출 스레드는 add/clear를 부른 스레드). */
    @Volatile
    var listener: (() -> Unit)? = null

    @Synchronized
    fun add(line: String) {
        lines.addLast("${timeFmt.format(Date())}  $line")
        while (lines.size > MAX_LINES) lines.removeFirst()
        listener?.invoke()
    }

    @Synchronized
    fun text(): String =
        if (lines.isEmpty()) "(아직 수신된 APDU 없음)" else lines.joinToString("\n")

    @Synchronized
    fun clear() {
        lines.clear()
        listener?.invoke()
    }
}
