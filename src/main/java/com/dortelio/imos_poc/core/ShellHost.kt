package com.dortelio.imos_poc.core

import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.nfc.NfcReader

/**
 * Implemented by the hosting activity. Fragments reach it via shell().
 */
interface ShellHost {
    fun setHeader(title: String, showBack: Boolean = true)
    /** Show the fragment, optionally adding it to the back stack. */
    fun navigateTo(fragment: Fragment, addToBackStack: Boolean = true)
    /** Register the NFC tag callback. */
    fun setTagListener(listener: ((NfcReader.TagRead) -> Unit)?)
    /** Toggle whether the activity's NFC reader dispatches tags. */
    fun suppressTagReader(suppress: Boolean)
    /** Refresh the header's user display. */
    fun refreshHeaderUser()
}
