package com.dortelio.imos_poc.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

class Connectivity(context: Context) {
    /**
     * The application context keeps no Activity alive.
     */
    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Chamado quando a conectividade com a rede ou a alcançabilidade do servidor mudam. */
    var onChanged: ((Boolean) -> Unit)? = null

    /**
     * Written by markServer* callers and cleared from the network callback thread, so reads must
     * see the latest value.
     */
    @Volatile private var serverUnreachable = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // rede voltou: volta a considerar o servidor alcançável
            serverUnreachable = false
            onChanged?.invoke(true)
        }
        // Losing one network can leave another default active, so this re-checks rather than
        // reporting offline.
        override fun onLost(network: Network) { onChanged?.invoke(isOnline()) }
    }

    /**
     * Registering twice or unregistering an unregistered callback throws; runCatching swallows
     * that.
     */
    fun register() { runCatching { cm.registerDefaultNetworkCallback(callback) } }
    fun unregister() { runCatching { cm.unregisterNetworkCallback(callback) } }

    /** Tem rede E o servidor não foi marcado como inalcançável. */
    fun isOnline(): Boolean = hasNetwork() && !serverUnreachable

    /** Marca o servidor como inalcançável. */
    fun markServerUnreachable() { if (!serverUnreachable) { serverUnreachable = true; onChanged?.invoke(false) } }
    /** Marca o servidor como alcançável. */
    fun markServerReachable() { if (serverUnreachable) { serverUnreachable = false; onChanged?.invoke(isOnline()) } }

    /** Existe rede ativa com capacidade de internet. */
    private fun hasNetwork(): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With no active network this returns false from hasNetwork directly.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION") cm.activeNetworkInfo?.isConnected == true
        }
    }.getOrDefault(false)
}
