package com.dortelio.imos_poc.core

import androidx.fragment.app.Fragment

fun Fragment.shell(): ShellHost = requireActivity() as ShellHost
