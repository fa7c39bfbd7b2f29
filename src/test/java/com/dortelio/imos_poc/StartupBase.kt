package com.dortelio.imos_poc

import android.nfc.NfcAdapter
import android.widget.TextView
import com.dortelio.imos_poc.nfc.CarStartApduService
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared steps of the startup, error-screen, HCE and power-key tests. */
abstract class StartupBase : AppTest() {
    companion object {
        const val EQ101 = "04A1B2C3D4E501"
        const val CH11 = "04C0FFEE000011"
        const val CH12 = "04C0FFEE000012"
        val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x05, 0xF0.toByte(), 0x50, 0x6C, 0x61, 0x74)
    }

    @Before
    fun nfcOn() = shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)

    /** The equipment reader sends [apdu] to the phone's HCE service; the answer in hex. */
    protected fun hce(apdu: ByteArray = SELECT): String =
        Robolectric.setupService(CarStartApduService::class.java).processCommandApdu(apdu, null)
            .joinToString("") { "%02X".format(it) }.also { idle() }

    /** Answers 확인 to every precheck popup of the current screen; the number answered. */
    protected fun confirmPrechecks(): Int {
        val start = screen()
        var n = 0
        while (dialog() != null) { press(); n++ }
        waitUntil("leaving precheck") { screen() !== start }
        return n
    }

    protected fun waitStep(chip: String) = waitUntil(chip) {
        screen()?.view?.findViewById<TextView>(R.id.stepChip)?.text == chip
    }
}
