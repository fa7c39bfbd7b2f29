package com.dortelio.imos_poc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Before
import org.robolectric.shadows.ShadowToast

/** Shared steps of the inspection, user, tag-registration, chatbot, NFC-diagnostics and update tests. */
abstract class FieldJobsBase : AppTest() {
    /** FileProvider keeps each authority's roots in a static cache; every test has its own data dir. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** Every text shown under [root], one per line. */
    protected fun texts(root: View = activity.window.decorView): String = when (root) {
        is TextView -> root.text.toString()
        is ViewGroup -> (0 until root.childCount).joinToString("\n") { texts(root.getChildAt(it)) }
        else -> ""
    }

    /** Taps the nearest clickable view around the text [label] under [root]. */
    protected fun tapText(label: String, root: View = activity.window.decorView) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View = find(root) ?: error("no '$label' in\n${texts(root)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
    }

    protected fun dialogText(): String = texts(dialog()!!.window!!.decorView)
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
