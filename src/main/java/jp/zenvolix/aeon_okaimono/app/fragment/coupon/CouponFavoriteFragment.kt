/*
 * Shows the favorite-coupon screen, with a back button and a CouponListFragment embedded as a
 * child that reports back over the shared Otto bus. Loading, opening details and toggling
 * favorites are handed to methods inherited from CouponListParentFragment, and this class only
 * routes events to them. The bus subscription lasts from onResume to onPause, so the @Subscribe
 * handlers receive events only while the screen is in front, and coupons are reloaded on every
 * resume.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder

class CouponFavoriteFragment : CouponListParentFragment()
{
    override fun getActiveNavigation(): MainActivity.NavigationItem
    {
        return MainActivity.NavigationItem.COUPON
    }

    override fun getTransitionStyle(): BaseFragment.TransitionStyle
    {
        return TransitionStyle.SLIDE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_coupon_favorite, container, false)

        // 戻るボタン
        val backBtn = view.findViewById<View>(R.id.button_back)
        // Popping the parent's back stack returns to the screen that was shown before this one.
        backBtn.setOnClickListener { parentFragmentManager.popBackStack() }

        // アプリ内メッセージを即時表示するカスタムリスナーを設定
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // クーポンリストフラグメントを追加
        val fragment = CouponListFragment.newInstance(true)
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_coupon_list, fragment)
        transaction.commit()
    }

    override fun onResume()
    {
        super.onResume()

        // Each register here is paired with the unregister in onPause, so the two handlers below
        // fire only while resumed.
        BusHolder.get().register(this)

        // クーポンを読み込み直す
        loadCoupons()
    }

    override fun onPause()
    {
        super.onPause()

        BusHolder.get().unregister(this)
    }

    override fun onStartCouponLoading()
    {
        // ローディングのアニメーションを開始
        showLoadingLayer()
    }

    override fun onCompleteCouponLoading()
    {
        // ローディングのアニメーションを終了
        hideLoadingLayer()
    }

    @Subscribe
    fun onEnterCouponDetail(action: CouponListFragment.ActionCouponTerms)
    {
        // クーポン詳細画面へ遷移
        openCouponDetail(action.coupon)
    }

    @Subscribe
    fun onEnterCouponFavorite(action: CouponListFragment.ActionCouponFavorite)
    {
        // クーポンのお気に入り登録/削除
        changeCouponFavorite(action.coupon, action.isAdd)
    }
}
