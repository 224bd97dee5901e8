package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.braze.Braze
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.coupon.CouponDetailActivity
import jp.zenvolix.aeon_okaimono.app.activity.coupon.EcCouponDetailActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.CouponFavoriteRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open abstract class CouponListParentFragment: BaseFragment() {

    /**
     * The view model is scoped to the host activity, so the coupon list and the selected-coupon
     * map it holds are shared with every fragment of that activity and outlive this fragment.
     */
    protected val viewModel by activityViewModels<CouponViewModel>()

    /**
     * Network and view-model work runs on this IO scope, and each block switches to
     * Dispatchers.Main before it touches lists or views.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    internal var newCouponsCount = 0

    /**
     * Each pair holds a category id and its coupons, in the order of Coupon.Category.all(). The
     * list is rebuilt on every load, and a category with no coupons still gets an entry with an
     * empty list.
     */
    internal val categoryCoupons = ArrayList<Pair<Int, ArrayList<Coupon>>>()

    /**
     * These are the same Coupon objects that sit in categoryCoupons, so a flag changed on one
     * object shows up in both lists.
     */
    internal val favoriteCoupons = ArrayList<Coupon>()

    open fun getActiveCouponId(): Int? = null
    open fun consumeActiveCouponId() {}

    /**
     * onStartCouponLoading runs on the caller's thread before the launch. onCompleteCouponLoading
     * runs on Main after both lists have been rebuilt.
     */
    abstract fun onStartCouponLoading()
    abstract fun onCompleteCouponLoading()


    /**
     * クーポンリスト取得
     */
    protected fun loadCoupons() {
        onStartCouponLoading()
        scope.launch {
            val couponSet = viewModel.getCoupons()
            // This is a copy of the selected keys. Each key that matches a fetched, unexpired
            // coupon is removed below, and the keys left over are deselected.
            val selectedKeys = getSelectedCouponKeys()
            // This local map shadows the field of the same name, so the field is reached through
            // this@CouponListParentFragment.
            val categoryCoupons = HashMap<Int, ArrayList<Coupon>>()
            viewModel.confirmNewCoupons()
            withContext(Dispatchers.Main) {
                var brazeFavoriteCoupons = arrayOf<String>()
                // Clearing and refilling happen on Main, the same thread on which the child
                // fragments read these lists.
                this@CouponListParentFragment.categoryCoupons.clear()
                favoriteCoupons.clear()
                newCouponsCount = 0
                for (coupon in couponSet) {
                    // クーポン有効
                    if (coupon.isExpired) continue
                    // 全体
                    if (!categoryCoupons.containsKey(Coupon.Category.ALL)) categoryCoupons[Coupon.Category.ALL] = ArrayList()
                    categoryCoupons[Coupon.Category.ALL]!!.add(coupon)
                    // その他
                    // A coupon without a category goes on to the favourite and selection checks.
                    val category = coupon.couponCategory
                    // A null category, or a category equal to ALL, is not added a second time,
                    // because every coupon is already in ALL.
                    if (category != null && category != Coupon.Category.ALL) {
                        if (!categoryCoupons.containsKey(category))
                            categoryCoupons[category] = ArrayList()
                        categoryCoupons[category]!!.add(coupon)
                    }
                    // お気に入り
                    val favoriteFlg = coupon.favoriteFlg
                    // Only a flag equal to 1 counts as a favourite; 0 and null do not.
                    if (favoriteFlg != null && favoriteFlg == 1) {
                        favoriteCoupons.add(coupon)
                        if(coupon.isSpecialCoupon()){
                            // Special coupons are reported by spcouponId and all other coupons by
                            // couponId, matching the id choice made in the favourite and use
                            // requests.
                            brazeFavoriteCoupons += coupon.spcouponId.toString()
                        }else{
                            brazeFavoriteCoupons += coupon.couponId.toString()
                        }
                    }
                    selectedKeys.remove(coupon.getKey())
                }
                // 丸ごと削除したデータをカート情報から削除
                for (key in selectedKeys)
                    // Example: the selected keys are {A, B} and only coupon A comes back
                    // unexpired, so B is deselected here.
                    viewModel.deselectCoupon(key)
                // カテゴリごとのリストを設定
                for (category in Coupon.Category.all()) {
                    // Categories present in the fetched data but not returned by
                    // Coupon.Category.all() are dropped at this step.
                    this@CouponListParentFragment.categoryCoupons.add(
                        Pair(category!!, categoryCoupons[category] ?: ArrayList()))
                }
                val braze = Braze.getInstance(requireContext())
                // The full array is set again on every load, so coupons that are no longer
                // favourites drop out of the attribute.
                braze.currentUser?.setCustomAttributeArray("お気に入りクーポン", brazeFavoriteCoupons)
                onCompleteCouponLoading()
                updateChildFragments()
                // The coupon badge count is reset to 0 once the list has been loaded.
                BusHolder.get().post(
                    MainActivity.UpdateBadgeCountAction(
                        MainActivity.UpdateBadgeCountAction.Type.COUPON, 0
                    )
                )
            }
        }
    }

    /**
     * クーポンカテゴリのリスト取得
     */
    protected fun getCategories()
            : List<Int>
    {
        // The ids come back in the same order as categoryCoupons, that is, the order of
        // Coupon.Category.all().
        return categoryCoupons.map { (category, _) -> category }
    }

    /**
     * 指定したカテゴリのクーポンリストを取得
     */
    fun getCategoryCoupons(category: Int)
            : List<Coupon>
    {
        // This is a linear search. An unknown category, or a call made before the first load,
        // returns an empty list rather than null.
        for ((c, cc) in categoryCoupons) {
            if (c == category) {
                return cc
            }
        }
        return listOf()
    }

    /**
     * 売場利用可クーポンリストを取得(全体クーポンのみ)
     */
    fun getRestrictionCoupons(limited: Boolean)
            : ArrayList<Coupon>
    {
        // Coupons in ALL that have no couponDetail go into neither list. A coupon lands in
        // disables only when it is neither EC nor special-shop and its availableType is
        // EXPIRED_DAY.
        val enables = ArrayList<Coupon>()
        val disables = ArrayList<Coupon>()
        for (coupon in getCategoryCoupons(Coupon.Category.ALL)) {
            val couponDetail = coupon.couponDetail ?: continue
            if (!coupon.isECorSpecialshopCoupon() && couponDetail.availableType == Coupon.CouponDetail.AvailableType.EXPIRED_DAY)
                disables.add(coupon)
            else
                enables.add(coupon)
        }
        // Passing true returns the usable coupons, and passing false returns the restricted ones.
        return if (limited) enables else disables
    }

    /**
     * お気に入りクーポンリストを取得
     */
    fun getFavoriteCoupons()
            : List<Coupon>
    {
        // This returns the live list, which loadCoupons clears and refills on the next load.
        return favoriteCoupons
    }

    /**
     * 選択したクーポンリスト取得
     * @return 選択したクーポンリスト
     */
    fun getSelectedCouponKeys()
            : HashSet<String>
    {
        // A copy is returned, so callers such as loadCoupons can remove keys without changing the
        // view model's map.
        return HashSet(viewModel.getSelectedCouponMap().keys)
    }

    /**
     * クーポン選択を更新
     * @param coupon 選択するクーポン
     * @param selected 使用選択したかのフラグ
     * @param useNum 使用回数
     * @return 選択クーポン数
     */
    protected fun changeCouponSelection(coupon: Coupon, selected: Boolean, useNum: Int = 1)
            : Int
    {
        val key = coupon.getKey()
        if (selected) {
            if (!viewModel.isCouponSelected(key))
                viewModel.selectCoupon(key, coupon, useNum)
            else {
                // An already selected key is deselected and selected again, so the stored coupon
                // and useNum are replaced, for example a use count of 1 becomes 3.
                viewModel.deselectCoupon(key)
                viewModel.selectCoupon(key, coupon, useNum)
            }
        } else
            if (viewModel.isCouponSelected(key))
                viewModel.deselectCoupon(key)
        // The return value counts selected entries (keys), not the sum of their use counts.
        return viewModel.getSelectedCouponMap().size
    }

    /**
     * クーポンのお気に入りを変更
     */
    protected fun changeCouponFavorite(coupon: Coupon, isAdd: Boolean) {
        // Every copy with a matching key is updated locally before the request is sent, so the
        // children redraw with the new flag at once.
        for (value in categoryCoupons)
            for (cp in value.second)
                if (cp.getKey().equals(coupon.getKey()))
                    cp.favoriteFlg = if (isAdd) 1 else 0
        for (cp in favoriteCoupons)
            if (cp.getKey().equals(coupon.getKey()))
                cp.favoriteFlg = if (isAdd) 1 else 0
        // The request runs on IO and its result is not checked, so the local flag stays changed
        // even if the call fails.
        scope.launch {
            val client = WebAPIClient.get(requireContext())
            val request = CouponFavoriteRequest()
            if(coupon.isSpecialCoupon()){
                request.spcoupon_id = coupon.spcouponId
            }else{
                request.coupon_id = coupon.couponId
            }

            request.favorite_flg = if (isAdd) 1 else 0
            client.couponFavorite(request)
        }
        // The children are refreshed right away, without waiting for the request to finish.
        updateChildFragments()
    }

    /**
     * クーポン一覧の子フラグメントの更新
     */
    internal fun updateChildFragments() {
        // Only direct child fragments of type CouponListFragment are refreshed; nested descendants
        // are not.
        for (fragment in childFragmentManager.fragments) {
            if (fragment is CouponListFragment) {
                fragment.updateDataSet(this)
            }
        }
    }

    /**
     * 子フラグメントのアタッチ時にデータを設定
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is CouponListFragment)
            // A child attached before the first load completes receives the current, possibly
            // empty, lists and is refreshed again by loadCoupons.
            childFragment.updateDataSet(this)
    }

    /**
     * クーポン利用回数を更新する
     * @param coupons 選択されたクーポン
     * @param groupNumMap IDを指定して、対象のクーポンの回数を上書きする場合はきめる
     */
    protected fun updateCouponAsUse(coupons: List<Coupon>, groupNumMap: Map<Int, Int> = mapOf()) {
        // The progress dialog is shown on Main, and then one use request is sent per coupon, one
        // after another, on IO.
        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }
            val client = WebAPIClient.get(requireContext())
            coupons.forEach {
                val request = CouponUseRequest()
                if(it.isSpecialCoupon()){
                    request.spcoupon_id = it.spcouponId
                    // groupNumMap is keyed by spcouponId and defaults to 1. Non-special coupons
                    // get no group_num at all.
                    val num = groupNumMap.get(it.spcouponId)
                    request.group_num = num ?: 1
                }else{
                    request.coupon_id = it.couponId
                }

                // The access token is refreshed before each use call, not once for the whole
                // batch.
                client.refreshAccessToken()
                client.couponUse(request)
            }
            // クーポンスキャン画面へ遷移
            val keys = coupons.map{ it.getKey() }
            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                BusHolder.get().post(
                    ReplaceFragmentAction(
                        CouponScanFragment.newInstance(keys)))
            }
        }
    }

    /**
     * クーポン詳細画面へ遷移
     * @param coupon クーポン
     */
    protected fun openCouponDetail(coupon: Coupon) {
        // A coupon without detail opens nothing.
        val detail = coupon.couponDetail ?: return
        var intent = when (detail.couponType) {
            // STORE_COUPON opens CouponDetailActivity, and every other coupon type opens
            // EcCouponDetailActivity.
            Coupon.CouponDetail.CouponType.STORE_COUPON -> Intent(context, CouponDetailActivity::class.java)
            else -> Intent(context, EcCouponDetailActivity::class.java)
        }
        // The whole coupon travels as the "coupon" extra, which the detail activities read.
        intent.putExtra("coupon", coupon)
        startActivity(intent,
            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
    }
}
