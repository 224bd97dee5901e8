// Stand-in for the analytics client (com.google.firebase.analytics.FirebaseAnalytics): logs and
// records each event in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    /** 記録されたイベント(テスト確認用) */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = CopyOnWriteArrayList()

    /**
     * Skips the real client's event name checks and never uploads anything.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "logEvent: $name")
        loggedEvents.add(name to params)
    }

    companion object {
        internal val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
