/*
 * When invoked, passes the given splash list, together with the activity's current member, to
 * SplashActivity.showSplashImage.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class ShowSplashImageTask(
    private val activity: SplashActivity,
    private val splashes: List<Splash>
) {

    operator fun invoke() {
        activity.showSplashImage(activity.member, splashes)
    }
}
