/*
 * Checks that launching the app opens the login fragment with its header title and online badge
 * set, then logs in as the worker account.
 */
package com.dortelio.imos_poc

import com.dortelio.imos_poc.ui.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launcherOpensLoginScreen() {
        launch()
        assertTrue(screen() is LoginFragment)
        assertEquals("현장관리", text(R.id.headerTitle))
        assertEquals("● 온라인", text(R.id.headerOnline))
        login("worker", "worker123")
    }
}
