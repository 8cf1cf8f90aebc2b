/*
 * NetworkDetector notifies it whether a validated network is active.
 */
package com.galdemex.android

interface INetworkListener {
    fun onChanged(available:Boolean)
}
