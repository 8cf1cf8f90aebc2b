/*
 * Asks Google Play services for the app set ID and passes it to the callback: scope and ID on
 * success, or scope -1 with the error message on failure.
 */
package com.galdemex.android

import android.app.Activity
import com.google.android.gms.appset.AppSet

class AppIdTool {
    companion object{
        @JvmStatic
        fun fetchID(activity:Activity, callback:IFetchAppIDResponse){
            val client = AppSet.getClient(activity.applicationContext)
            val task = client.appSetIdInfo
            task.addOnSuccessListener {
                callback.onGotAppId(it.scope, it.id)
            }
            task.addOnFailureListener {
                callback.onGotAppId(-1, it.localizedMessage)
            }
        }
    }
}
