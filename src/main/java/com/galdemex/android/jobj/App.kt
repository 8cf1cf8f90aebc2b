/*
 * Plain app record whose fields default to zero, false or empty strings.
 */
package com.galdemex.android.jobj

class App {
    var app_id: Int = 0
    var cid: Int = 0
    var installed: Boolean = false
    var name: String = ""
    var icon: String = ""
    var package_name: String = ""
}
