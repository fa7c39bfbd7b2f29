// Stand-in for the Android device: starts the backend stand-in, launches MainActivity under Robolectric
// from the manifest's launcher intent, as the launcher would, and prints the texts the first screen shows.
// Run: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
package stub

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun launch() {
        println("backend stand-in: ${BackendStub.start()}")
        val context = RuntimeEnvironment.getApplication()
        // The device is on a network.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(launcher.packageName, launcher.name)
        val activity = Robolectric.buildActivity(Class.forName(launcher.name) as Class<android.app.Activity>, intent)
            .setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("screen of ${launcher.name}:")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) (v.text.takeIf { it.isNotBlank() } ?: v.hint?.let { "[$it]" })?.let { println("  $it") }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
