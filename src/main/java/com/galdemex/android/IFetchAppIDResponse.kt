/*
 * Receives an app set ID and its scope from AppIdTool.fetchID.
 */
package com.galdemex.android

interface IFetchAppIDResponse {
    fun onGotAppId(scope:Int, id:String)
}
