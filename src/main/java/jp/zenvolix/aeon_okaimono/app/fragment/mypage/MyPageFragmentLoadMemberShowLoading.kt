/*
 * Lets suspending code on any dispatcher show MyPageFragment's loading layer by switching to the
 * main dispatcher.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyPageFragment.showLoadingLayerOnMain() {
    withContext(Dispatchers.Main) {
        showLoadingLayer()
    }
}
