/*
 * Tests the in-app update flow under Robolectric. A forced-due update check raises a prompt. One
 * test follows it through the install-unknown-apps permission, a DownloadManager fetch and the
 * installer intent. The other declines it and checks that a later check stays silent.
 * UpdateChecker's private static state is reset by reflection before each launch because it
 * outlives a single test in the JVM.
 */
package com.dortelio.imos_poc

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.dortelio.imos_poc.core.UpdateChecker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL
import java.time.Duration

class UpdateTest : FieldJobsBase() {
    /**
     * Only a dialog that is still showing counts, so the last one after it has been dismissed
     * reads as null.
     */
    private fun shown(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun shownText() = shown()!!.findViewById<TextView>(android.R.id.message)?.text.toString()
    private fun tap(which: Int) { shown()!!.getButton(which).performClick(); idle() }

    /** Starts the app with the update check due and waits for its prompt. */
    private fun launchWithCheckDue() {
        // A zero last-check time makes the check due at launch, so the prompt appears without
        // waiting.
        setStatic(UpdateChecker, "lastCheckedAt", 0L)
        setStatic(UpdateChecker, "dismissedVersion", 0) // "나중에" of an earlier test in this JVM
        launch()
        waitUntil("update prompt") { shown() != null }
    }

    @Test
    fun newerVersionIsPromptedDownloadedAfterInstallPermissionAndHandedToInstaller() {
        launchWithCheckDue()
        assertEquals("샘플 앱 3.4 (현재 3.3)\n지금 받아서 설치할까요?", shownText())
        tap(DialogInterface.BUTTON_POSITIVE)

        // No install permission yet: the app sends the user to the setting and resumes on return.
        assertTrue(shownText().startsWith("스토어가 아닌 사내 배포라"))
        tap(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.dortelio.imos_poc", settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pause then resume imitates coming back from the settings screen with the permission now
        // granted.
        controller.pause().resume(); idle()

        // The system's DownloadManager fetches the APK into the requested file.
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The shadow DownloadManager only records requests. The test therefore fetches the URL
        // itself, writes the bytes to the requested destination and marks the request successful.
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        val apk = URL(request.uri.toString()).readBytes()
        File(request.destination.path!!).writeBytes(apk)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Runs main-looper work due within a second, giving the app time to see the successful
        // status and start the installer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK reaches the installer as a FileProvider content URI with read permission
        // granted, not as a file path.
        assertEquals("content://com.dortelio.imos_poc.fileprovider/downloads/cleancare-3.4.apk", install.dataString)
        // Proves the file at the download destination holds exactly the stub's APK bytes.
        assertArrayEquals(File("stubs/update/imos-poc-3.4.apk").readBytes(), File(request.destination.path!!).readBytes())
    }

    @Test
    fun laterSkipsThatVersionForTheRestOfTheRun() {
        launchWithCheckDue()
        tap(DialogInterface.BUTTON_NEGATIVE)
        // Without this reset the second check might not run at all, and the missing prompt below
        // would prove nothing.
        setStatic(UpdateChecker, "lastCheckedAt", 0L)
        controller.pause().stop().start().resume()
        // A nonzero lastCheckedAt shows the second check ran. The sleep then gives any prompt it
        // would raise time to appear before the assertion that none did.
        waitUntil("second check") { UpdateChecker.javaClass.getDeclaredField("lastCheckedAt").apply { isAccessible = true }.getLong(UpdateChecker) > 0 }
        Thread.sleep(300); idle()
        assertNull(shown())
        // No download request confirms that the declined version was neither prompted nor fetched.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }
}
