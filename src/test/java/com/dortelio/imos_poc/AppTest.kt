package com.dortelio.imos_poc

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.UpdateChecker
import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.ui.HomeFragment
import com.dortelio.imos_poc.ui.MainActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.BackendStub

/**
 * Base of the app tests: a fresh backend stand-in, fresh app singletons, a device on the network with
 * NFC, and helpers to drive MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()

    @Before
    fun resetWorld() {
        BackendStub.start()
        BackendStub.reset()
        // The app's singletons outlive a test in Robolectric's sandbox: let init() bind them anew.
        for (name in listOf("session", "master", "pending", "connectivity", "startupHistory")) {
            ImosRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AppState.clearAll()
        // No update prompt unless a test asks for one.
        setStatic(UpdateChecker, "lastCheckedAt", System.currentTimeMillis())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        setNetwork(true)
    }

    protected fun setStatic(owner: Any, field: String, value: Any?) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)

    /** The device's network link (the server may still be down: [BackendStub.stop]). */
    protected fun setNetwork(up: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts the app from the launcher intent, as Android would. */
    protected fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(
            Class.forName(intent.component!!.className) as Class<MainActivity>, intent,
        ).setup()
        idle()
        return activity
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds, while the app's IO work runs on its own threads. */
    protected fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    protected fun screen(): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    protected inline fun <reified T : Fragment> waitScreen(): T {
        waitUntil(T::class.java.simpleName) { screen() is T }
        return screen() as T
    }

    protected fun view(id: Int): View = activity.findViewById(id)
    protected fun text(id: Int): String = (view(id) as TextView).text.toString()
    protected fun type(id: Int, value: String) { (view(id) as TextView).text = value }
    protected fun click(id: Int) { view(id).performClick(); idle() }

    /** The AlertDialog on screen, if any. */
    protected fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    protected fun dialogMessage(): String =
        dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    protected fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog()!!.getButton(which).performClick(); idle()
    }

    /** Taps the home card titled [title]. */
    protected fun openCard(title: String) {
        val cards = view(R.id.homeCards) as ViewGroup
        (0 until cards.childCount).map { cards.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.cardTitle)?.text == title }.performClick()
        idle()
    }

    /** Logs in through the login screen and waits for home. */
    protected fun login(loginId: String, password: String): HomeFragment {
        if (!::controller.isInitialized) launch()
        type(R.id.inputId, loginId)
        type(R.id.inputPw, password)
        click(R.id.btnLogin)
        return waitScreen()
    }

    /** Holds an NFC tag with [uid] (hex) to the phone: Robolectric's NFC adapter hands it to the reader. */
    protected fun tapTag(uid: String) {
        val id = uid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val tag = Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
        idle()
    }
}
