package com.dortelio.imos_poc.nfc

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log

/**
 * NFC HCE(Host Card Emulation): 폰이 NFC 카드처럼 동작 -> 외부 NFC 리더가
 * SELECT AID APDU를 보내면 대기 중인 시동 명령에 따라 응답한다.
 *
 * 응답: 시동 ON -> 'O' 'N' (0x4F 0x4E) 0x90 0x00
 *      시동 OFF -> 'O' 'F' (0x4F 0x46) 0x90 0x00
 * SELECT AID가 아니거나 대기 명령이 없으면: 6D 00.
 * AID "F0506C6174":
 *   00 A4 04 00 05 F0 50 6C 61 74
 * 대기 명령은 SharedPreferences에서 요청마다 읽는다.
 */
class CarStartApduService : HostApduService() {

    companion object {
        private const val TAG = "CarStartHCE"

        // SharedPreferences 키
        const val PREFS_NAME = "hce_prefs"
        const val KEY_COMMAND = "command"
        const val KEY_ONESHOT = "oneshot"
        const val CMD_START = "start"
        const val CMD_STOP = "stop"
        const val CMD_NONE = "none"

        // AID F0506C6174 ("Plat" ASCII)
        private val AID =
            byteArrayOf(0xF0.toByte(), 0x50.toByte(), 0x6C.toByte(), 0x61.toByte(), 0x74.toByte())
        // SELECT by AID 헤더: CLA INS P1 P2
        private val SELECT_APDU_HEADER =
            byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x04.toByte(), 0x00.toByte())

        // 응답 = [ASCII 'ON'/'OF'][0x90][0x00]
        private val RESPONSE_ON = "ON".toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0x90.toByte(), 0x00.toByte())
        private val RESPONSE_OFF = "OF".toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0x90.toByte(), 0x00.toByte())
        private val RESPONSE_UNKNOWN = byteArrayOf(0x6D.toByte(), 0x00.toByte())
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        if (commandApdu == null) {
            Log.w(TAG, "빈 APDU 수신")
            ApduLog.add("◀ (null APDU)")
            return RESPONSE_UNKNOWN
        }
        Log.d(TAG, "APDU 수신: ${toHex(commandApdu)}")
        ApduLog.add("◀ 수신: ${toHex(commandApdu)}")

        // SELECT AID가 아니면 거부
        if (!isSelectAidApdu(commandApdu)) {
            Log.d(TAG, "SELECT AID 명령이 아님 -> 6D00")
            ApduLog.add("▶ 응답: 6D 00 (SELECT AID 아님)")
            return RESPONSE_UNKNOWN
        }

        // 대기 중인 시동 명령 확인 (SharedPreferences에 저장됨)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val cmd = prefs.getString(KEY_COMMAND, CMD_NONE) ?: CMD_NONE

        if (cmd != CMD_START && cmd != CMD_STOP) {
            // 대기 명령 없음
            Log.d(TAG, "시동 명령 미무장 -> 6D00")
            ApduLog.add("▶ 응답: 6D 00 (시동 명령 미무장)")
            return RESPONSE_UNKNOWN
        }

        // 1회성 명령이면 소모 ('none' 복귀)
        if (prefs.getBoolean(KEY_ONESHOT, false)) {
            prefs.edit().putString(KEY_COMMAND, CMD_NONE).apply()
        }

        HceEvents.notifyCommandSent(cmd)
        return if (cmd == CMD_START) {
            Log.i(TAG, "시동 켜기 -> ON 응답 (${toHex(RESPONSE_ON)})")
            ApduLog.add("▶ 응답: ${toHex(RESPONSE_ON)} (시동 켜기 ON)")
            RESPONSE_ON
        } else {
            Log.i(TAG, "시동 끄기 -> OFF 응답 (${toHex(RESPONSE_OFF)})")
            ApduLog.add("▶ 응답: ${toHex(RESPONSE_OFF)} (시동 끄기 OFF)")
            RESPONSE_OFF
        }
    }

    override fun onDeactivated(reason: Int) {
        val why = if (reason == DEACTIVATION_LINK_LOSS) "LINK_LOSS(통신 끊김)" else
            "DESELECTED(정상 종료)"
        Log.d(TAG, "HCE 비활성화: reason=$reason")
        ApduLog.add("✕ 비활성화: $why")
    }

    /** 00 A4 04 00 05 F0506C6174 <Le> 형태인지 검사 */
    private fun isSelectAidApdu(apdu: ByteArray): Boolean {
        if (apdu.size < 5) return false
        for (i in SELECT_APDU_HEADER.indices) {
            if (apdu[i] != SELECT_APDU_HEADER[i]) return false
        }
        val aidLen = apdu[4].toInt() and 0xFF
        if (apdu.size < 5 + aidLen) return false
        val aidInApdu = apdu.copyOfRange(5, 5 + aidLen)
        return aidInApdu.contentEquals(AID)
    }

    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { "%02X".format(it) }
}
