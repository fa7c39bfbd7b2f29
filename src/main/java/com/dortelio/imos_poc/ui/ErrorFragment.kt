/*
 * Shows an error screen for one ErrorType. newInstance packs the type, an optional message, a tag
 * UID and tag text into the fragment arguments, and onViewCreated reads them back to fill the
 * icon, colour, title, message and an optional tag panel. The single button either goes back or
 * asks MainActivity to restart the startup flow, depending on the type's recovery value.
 */
package com.dortelio.imos_poc.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.shell

class ErrorFragment : Fragment() {

    /**
     * Re-read from the arguments on every access. Without arguments requireArguments throws, a
     * missing type fails the !!, and a name that is not an ErrorType constant makes valueOf throw.
     */
    private val type: ErrorType
        get() = ErrorType.valueOf(requireArguments().getString(ARG_TYPE)!!)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shell().setHeader("오류 안내", true)
        val type = this.type

        view.findViewById<TextView>(R.id.errorIcon).apply {
            text = type.icon
            setTextColor(ContextCompat.getColor(requireContext(), type.colorRes))
        }
        view.findViewById<TextView>(R.id.errorTitle).text = type.title
        // A null message falls back to the type's own default text.
        view.findViewById<TextView>(R.id.errorMessage).text =
            arguments?.getString(ARG_MESSAGE) ?: type.defaultMessage

        val tagUid = arguments?.getString(ARG_TAG_UID)
        val tagText = arguments?.getString(ARG_TAG_TEXT)
        view.findViewById<TextView>(R.id.errorTagUid).apply {
            // A blank UID hides the whole panel, even when tag text was passed.
            if (tagUid.isNullOrBlank()) {
                isVisible = false
            } else {
                isVisible = true
                // With UID "04A1" and no tag text this is one line; tag text adds a second line.
                text = listOfNotNull(
                    "읽은 태그  $tagUid",
                    tagText?.let { "태그 기록  $it" },
                ).joinToString("\n")
                setOnClickListener {
                    val clipboard = requireContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Only the UID goes to the clipboard, not the tag text.
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("NFC 태그 UID", tagUid),
                    )
                    UiSupport.toast(this@ErrorFragment, "태그 UID 를 복사했습니다")
                }
            }
        }

        view.findViewById<Button>(R.id.errorButton).apply {
            text = type.buttonLabel
            setOnClickListener {
                when (type.recovery) {
                    ErrorType.Recovery.BACK -> requireActivity().onBackPressedDispatcher.onBackPressed()
                    // The cast assumes the host is MainActivity and throws ClassCastException
                    // otherwise.
                    ErrorType.Recovery.RESTART_FLOW -> (requireActivity() as MainActivity).restartStartupFlow()
                }
            }
        }
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TAG_UID = "tagUid"
        private const val ARG_TAG_TEXT = "tagText"

        fun newInstance(
            type: ErrorType,
            message: String? = null,
            tagUid: String? = null,
            tagText: String? = null,
        ) = ErrorFragment().apply {
            // The type is stored by name so the type getter can restore it with valueOf. Null
            // extras read back as null, which triggers the fallbacks above.
            arguments = bundleOf(
                ARG_TYPE to type.name,
                ARG_MESSAGE to message,
                ARG_TAG_UID to tagUid,
                ARG_TAG_TEXT to tagText,
            )
        }
    }
}
