/*
 * Switches to the main dispatcher, redraws the member view from the fragment's member and the
 * pair's two stores, then hides the loading layer; member must be non-null by then or member!!
 * throws.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import jp.zenvolix.aeon_okaimono.db.entity.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyPageFragment.updateMemberViewAndHideLoading(stores: Pair<Store?, Store?>) {
    withContext(Dispatchers.Main) {
        updateMemberView(member!!, stores.first, stores.second)
        hideLoadingLayer()
    }
}
