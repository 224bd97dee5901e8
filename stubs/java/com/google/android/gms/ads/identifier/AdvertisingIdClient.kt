// Stand-in for the advertising ID client (com.google.android.gms.ads.identifier.AdvertisingIdClient):
// answers a random UUID-format id made once per install and kept in the app's own preferences.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.os.Looper
import java.util.UUID

class AdvertisingIdClient {

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        private const val PREFS = "gms_ads_identifier"
        private const val KEY_ID = "adid"

        /** テスト・実行用: 広告トラッキング制限の状態 */
        @JvmStatic
        var limitAdTrackingForTest = false

        /** 実物と同じくメインスレッドからは呼べない */
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info {
            check(Looper.myLooper() != Looper.getMainLooper()) { "getAdvertisingIdInfo must not run on the main thread" }
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY_ID, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
            return if (limitAdTrackingForTest) Info("00000000-0000-0000-0000-000000000000", true) else Info(id, false)
        }
    }
}
