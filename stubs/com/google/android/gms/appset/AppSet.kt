// Stand-in for Google Play services' App Set id (not on these machines): an app-scoped id made
// once and kept in the app's preferences.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

object AppSet {
    @JvmStatic
    fun getClient(context: Context) = AppSetIdClient(context)
}

class AppSetIdClient(private val context: Context) {
    /**
     * Completes at once; Play services answers asynchronously.
     */
    val appSetIdInfo: Task<AppSetIdInfo>
        get() {
            val prefs = context.getSharedPreferences("appset_id", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("id", it).commit()
            }
            return Task.forResult(AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP))
        }
}

class AppSetIdInfo(val id: String, val scope: Int) {
    companion object {
        const val SCOPE_APP = 1
    }
}
