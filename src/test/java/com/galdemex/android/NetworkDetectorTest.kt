/*
 * Checks that NetworkDetector, acting as a connectivity broadcast receiver, tells its listeners
 * whether the active network has the validated capability. The test first gives Robolectric's
 * connectivity manager a validated network, then one with no capabilities, and broadcasts after
 * each. It expects true and then false, in that order.
 */
package com.galdemex.android

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkDetectorTest {
    @Test
    fun listenersHearWhetherTheActiveNetworkIsValidated() {
        val app = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<Boolean>()
        val detector = NetworkDetector.getInstance()
        detector.addListener(object : INetworkListener {
            override fun onChanged(available: Boolean) { heard.add(available) }
        })
        @Suppress("DEPRECATION")
        app.registerReceiver(detector, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        val cm = app.getSystemService(ConnectivityManager::class.java)

        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validated)
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Delivery runs on the main looper, so the looper is drained before the capabilities
        // change again.
        ShadowLooper.idleMainLooper()

        // A new capabilities object with nothing added lacks VALIDATED, which must read as
        // unavailable.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(true, false), heard)
    }
}
