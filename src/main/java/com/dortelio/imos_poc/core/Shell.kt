/*
 * Lets a fragment reach its hosting activity as a ShellHost.
 */
package com.dortelio.imos_poc.core

import androidx.fragment.app.Fragment

fun Fragment.shell(): ShellHost = requireActivity() as ShellHost

@JvmName("shellOf")
fun shell(fragment: Fragment): ShellHost = fragment.shell()
