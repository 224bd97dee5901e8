/*
 * Between two main-dispatcher blocks, the request, database save, store loading and flyer check
 * run on the caller's dispatcher. The first block shows the progress dialog; the last dismisses
 * it, redraws the view, and posts a member-changed event and a flyer badge count. The fragment's
 * member is replaced before the stores are loaded from it.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import android.content.Context
import androidx.fragment.app.activityViewModels
import jp.zenvolix.aeon_okaimono.action.MemberInfoChangedAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.FlyerViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.MemberUpdateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends memberOrig's values, then saves and shows the member the server returns.
 */
internal suspend fun MyPageFragment.updateMemberSuspend(context: Context, memberOrig: Member) {
    withContext(Dispatchers.Main) {
        showProgressDialog()
    }
    val api = WebAPIClient.get(context)
    val db = AppDatabase.getDatabase(context)
    val request = MemberUpdateRequest()
    request.gender = memberOrig.gender
    request.birthday_yyyy = memberOrig.birthYyyy
    request.birthday_mm = memberOrig.birthMm
    request.email = memberOrig.email
    request.mail_magazine_flg = memberOrig.mailMagazineFlg
    request.favorite_pref_id = memberOrig.favoritePrefId
    request.home_pref_id = memberOrig.homePrefId
    // A null store list is treated as empty, and only the first two entries are sent, so [12, 34,
    // 56] sends 12 and 34 and drops 56.
    var favoriteStores = memberOrig.favoriteStores
    if (favoriteStores == null) {
        favoriteStores = IntArray(0)
    }
    if (favoriteStores.isNotEmpty()) {
        request.favorite_store_id = favoriteStores[0]
    }
    if (favoriteStores.size >= 2) {
        request.favorite2_store_id = favoriteStores[1]
    }
    request.credit_card_flg = memberOrig.creditCardFlg
    request.blue_waon_card_flg = memberOrig.blueWaonCardFlg
    val response = api.memberUpdate(request)
    // The response's member is saved rather than memberOrig, so the local copy matches the server;
    // a null member in the response throws here.
    val savedMember = Member(response.member!!)
    db.memberDao().save(savedMember)
    this.member = savedMember
    val stores = loadStores(savedMember)
    val flyerViewModel: FlyerViewModel by activityViewModels()
    flyerViewModel.invalidateStores()
    val changed = flyerViewModel.isFlyerChanged()
    withContext(Dispatchers.Main) {
        dismissProgressDialog()
        updateMemberView(savedMember, stores.first, stores.second)
        BusHolder.get().post(MemberInfoChangedAction())
        // The badge is 1 when isFlyerChanged reports a change after the stores were invalidated,
        // otherwise 0.
        val counter = MainActivity.UpdateBadgeCountAction(MainActivity.UpdateBadgeCountAction.Type.FLYER, if (changed) 1 else 0)
        BusHolder.get().post(counter)
    }
}
