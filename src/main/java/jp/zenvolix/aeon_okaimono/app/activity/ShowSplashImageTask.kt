package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.result.Splash
import kotlin.jvm.internal.Ref.ObjectRef

class ShowSplashImageTask(
    private val activity: SplashActivity,
    private val splashesR: ObjectRef<ArrayList<Splash>>
) {

    operator fun invoke() {
        // Reads splashesR.element only when invoked, so it sees the latest list.
        activity.showSplashImage(activity.member, splashesR.element)
    }
}
