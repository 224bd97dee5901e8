/*
 * Sends the member's four push-notification flags to the server, writes back whatever flags the
 * response returns, saves the member locally and redraws the My Page view with its stores. Only
 * showing and dismissing the progress dialog and redrawing are moved to the main dispatcher; the
 * request, database save and store loading run on the caller's dispatcher.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import android.content.Context
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.MemberPushRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MyPageFragment.pushMemberUpdate(context: Context, member: Member) {
    withContext(Dispatchers.Main) {
        showProgressDialog()
    }
    val client = WebAPIClient.get(context)
    val db = AppDatabase.getDatabase(context)
    val request = MemberPushRequest().apply {
        push_coupon_flg = member.pushCouponFlg
        push_flyer_flg = member.pushFlyerFlg
        push_campaign_flg = member.pushCampaignFlg
        push_news_flg = member.pushNewsFlg
    }
    val res = client.memberPush(request)
    // With no push block in the response, the member keeps the flags it sent; a present block
    // replaces all four, and any null flag becomes 0.
    res.push?.let {
        member.pushCouponFlg = it.pushCouponFlg ?: 0
        member.pushFlyerFlg = it.pushFlyerFlg ?: 0
        member.pushCampaignFlg = it.pushCampaignFlg ?: 0
        member.pushNewsFlg = it.pushNewsFlg ?: 0
    }
    db.memberDao().save(member)
    this.member = member
    val (store1, store2) = loadStores(member)
    withContext(Dispatchers.Main) {
        dismissProgressDialog()
        updateMemberView(member, store1, store2)
    }
}
