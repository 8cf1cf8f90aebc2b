/*
 * Tracks whether the active network is validated and passes each result to the registered
 * listeners. Each broadcast the receiver gets queries ConnectivityManager again, updates available
 * and calls every listener, even when the value is unchanged. getInstance creates one shared
 * detector the first time it is called and returns it after that.
 */
package com.galdemex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkDetector : BroadcastReceiver() {

    /**
     * False until the first broadcast has been handled.
     */
    var available = false
        private set

    private var listeners:MutableList<INetworkListener> = ArrayList()

    fun addListener(listener: INetworkListener) { listeners.add(listener) }
    fun removeListener(listener: INetworkListener) { listeners.remove(listener) }

    private fun check(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)

        // Null capabilities, as when no network is active, count as unavailable.
        available = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        listeners.forEach {
            it.onChanged(available)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        check(context!!)
    }

    companion object Instance {
        private var _instance: NetworkDetector? = null
        fun getInstance(): NetworkDetector {
            if (_instance == null) {
                _instance = NetworkDetector()
            }

            return _instance!!
        }
    }

}
