/*
 * Puts the activity into NFC reader mode for NFC-A, B, F and V tags and turns each detected tag
 * into a TagRead holding its hex ID plus optional text from the first cached NDEF record. The
 * reader-mode callback runs off the main thread: it logs, vibrates briefly, then posts onTag to
 * the main looper, so onTag runs on the UI thread. Without an NFC adapter, enable and disable only
 * log.
 */
package com.dortelio.imos_poc.nfc

import android.app.Activity
import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import java.nio.charset.StandardCharsets

/**
 * NFC 리더: NFC-A/B/F/V 태그의 UID를 읽는다.
 *
 * uid — 항상 존재(16진수 문자열).
 * text — (있으면) 첫 NDEF 기록의 텍스트/URI.
 */
class NfcReader(
    private val activity: Activity,
    private val onTag: (TagRead) -> Unit
) {
    data class TagRead(val uid: String, val text: String?)

    private val adapter = NfcAdapter.getDefaultAdapter(activity)
    private val main = Handler(Looper.getMainLooper())
    private val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    fun enable() {
        adapter?.enableReaderMode(activity, { tag: Tag? ->
            tag ?: return@enableReaderMode
            val uid = tag.id.toHex()
            val text = tag.ndefText()
            Log.i(TAG, "태그 읽음 uid=$uid (${tag.id.size}바이트, 역순 ${tag.id.reversedArray().toHex()}) " +
                "기록=${text ?: "(없음)"} tech=${tag.techList.joinToString { it.substringAfterLast('.') }}")
            vibrate()
            main.post { onTag(TagRead(uid, text)) }
        }, FLAGS, null)
        Log.i(TAG, "리더 모드 ON")
    }

    fun disable() {
        adapter?.disableReaderMode(activity)
        Log.i(TAG, "리더 모드 OFF")
    }

    /**
     * Any parse exception becomes null through runCatching. The result is then trimmed, and blank
     * text is returned as null.
     */
    private fun Tag.ndefText(): String? = runCatching {
        val msg = Ndef.get(this)?.cachedNdefMessage ?: return null
        val rec = msg.records.firstOrNull() ?: return null
        when {
            // A record that converts to a URI is returned as that URI before the text-record check
            // is tried.
            rec.toUri() != null -> rec.toUri().toString()
            rec.tnf == NdefRecord.TNF_WELL_KNOWN && rec.type.contentEquals(NdefRecord.RTD_TEXT) -> {
                val p = rec.payload
                if (p.isEmpty()) null else {
                    // 상태 바이트의 하위 6비트 = 언어 코드 길이
                    val langLen = (p[0].toInt() and 0x3F)
                    // For example, payload 02 'e' 'n' 'H' 'i' gives langLen 2, so the text starts
                    // at index 3 with length 5-1-2=2, giving "Hi". An oversized langLen throws and
                    // yields null.
                    String(p, 1 + langLen, p.size - 1 - langLen, StandardCharsets.UTF_8)
                }
            }
            else -> String(rec.payload, StandardCharsets.UTF_8)
        }
    }.getOrNull()?.trim()?.ifEmpty { null }

    /**
     * Bytes are printed in order with no separator, so {0x04, 0xA1} gives "04A1".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

    /**
     * Any exception from vibrating is swallowed, so tag delivery still proceeds.
     */
    private fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vibrator?.vibrate(60)
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val TAG = "ImosNfc"
        // NFC-A·B·F·V 태그 감지
        private const val FLAGS = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V

        /**
         * True only when an adapter exists and NFC is switched on.
         */
        fun isAvailable(context: Context): Boolean =
            NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
    }
}
