// Stand-in for Google's FirebaseAnalytics (not served here): keeps the events the app logs in memory
// and in logcat instead of sending them to Google.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    @Volatile var collecting = true; private set
    val userProperties = mutableMapOf<String, String?>()
    val events = mutableListOf<Pair<String, Bundle>>()

    fun setAnalyticsCollectionEnabled(on: Boolean) { collecting = on }
    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
    fun logEvent(name: String, params: Bundle?) {
        if (!collecting) return
        synchronized(events) { events += name to (params ?: Bundle()) }
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        private var one: FirebaseAnalytics? = null
        @JvmStatic @Synchronized fun getInstance(c: Context): FirebaseAnalytics = one ?: FirebaseAnalytics().also { one = it }
    }
}
