// Stand-in for the analytics service's SDK (not on these machines): events go to the Android log,
// and the ids are absent, as on a device without the service.
package com.galdemex.analytics

import android.util.Log

class KaleAnalyticsManager private constructor() {
    companion object {
        private val instance = KaleAnalyticsManager()

        @JvmStatic
        fun getInstance() = instance
    }

    val oaid: String? = null
    val umid: String? = null
    val umzid: String? = null

    fun logEvent(event: String) = Log.i("KaleAnalytics", event)
    fun logEvent(event: String, key: String, value: Double) = log(event, key, value)
    fun logEvent(event: String, key: String, value: Float) = log(event, key, value)
    fun logEvent(event: String, key: String, value: Int) = log(event, key, value)
    fun logEvent(event: String, key: String, value: Boolean?) = log(event, key, value)
    fun logEvent(event: String, key: String, value: String?) = log(event, key, value)

    private fun log(event: String, key: String, value: Any?) = Log.i("KaleAnalytics", "$event $key=$value")
}
