/*
 * Leaves the splash screen. A known member goes to MainActivity, after a Braze custom event
 * records the splash that was shown; anyone else goes to TutorialActivity. Both intents carry the
 * beacon contents and start with a scene transition.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.app.ActivityOptions
import android.content.Intent

import com.braze.Braze
import com.braze.models.outgoing.BrazeProperties

fun navigateAfterSplash(activity: SplashActivity) {
    val intent: Intent
    if (activity.member != null) {
        // The properties are built even when no splash was shown; only the logging below uses
        // them.
        val eventProperties = BrazeProperties().apply {
            addProperty(
                "\u30b9\u30d7\u30e9\u30c3\u30b7\u30e5ID",
                activity.displaySplash?.id
            )
        }
        // The view event is only logged when a splash was actually shown
        if (activity.displaySplash?.id != null) {
            Braze.getInstance(activity.applicationContext)
                .logCustomEvent(
                    "\u30b9\u30d7\u30e9\u30c3\u30b7\u30e5\u95b2\u89a7",
                    eventProperties
                )
        }
        intent = Intent(activity, MainActivity::class.java)
        // A null value is passed through unchanged.
        intent.putExtra("beaconContents", activity.beaconContents)
    } else {
        intent = Intent(activity, TutorialActivity::class.java)
        intent.putExtra("beaconContents", activity.beaconContents)
    }
    activity.startActivity(
        intent,
        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
    )
    // Finishing removes the splash from the back stack, so Back does not return to it.
    activity.finish()
}
