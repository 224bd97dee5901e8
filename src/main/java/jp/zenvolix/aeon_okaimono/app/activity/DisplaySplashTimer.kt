/*
 * Blocks the calling thread for the splash display time: dispSeconds converted to milliseconds, or
 * SplashActivity.MIN_SPLASH when no value is set.
 */
package jp.zenvolix.aeon_okaimono.app.activity

internal class DisplaySplashTimer(
    private val activity: SplashActivity
) {

    operator fun invoke() {
        try {
            val displaySplash = activity.displaySplash
            if (displaySplash?.dispSeconds == null) {
                // 無い場合はデフォルト４秒
                Thread.sleep(SplashActivity.MIN_SPLASH)
            } else {
                // ０秒でもスキップしない
                Thread.sleep(activity.displaySplash!!.dispSeconds!!.toLong() * 1000)
            }
        } catch (e: InterruptedException) {
            // スレッドが停止しても気にしない
        }

    }

}
