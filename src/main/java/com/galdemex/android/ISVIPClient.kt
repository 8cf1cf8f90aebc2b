/*
 * Declares three callbacks: initialized, user status changed, and SVIP quit.
 */
package com.galdemex.android

interface ISVIPClient {
    fun onInitialized()
    fun onUserStatusChanged()
    fun onSVIPQuit()
}
