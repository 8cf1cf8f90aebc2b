// Stand-in for Google Play services' availability check (not on these machines): it answers from
// the package manager, as the real one does for the Play services package.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    companion object {
        @JvmStatic
        fun getInstance() = GoogleApiAvailability()
    }

    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        // Disabled or invalid installs still count as available here.
        return if (info.longVersionCode < minApkVersion) ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED else ConnectionResult.SUCCESS
    }
}

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
        const val SERVICE_VERSION_UPDATE_REQUIRED = 2
    }
}
