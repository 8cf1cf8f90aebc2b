package com.galdemex.android.jobj

/**
 * products is lateinit, so reading it before it is assigned throws.
 */
class AppInfo {
    lateinit var products: Array<Product>

    var status: Int = 0
    // Always derived from the numeric status
    var statusKey: AppStatus = AppStatus.DeActive
        get() = AppStatus.fromInt(status)

}
