/*
 * Builds the detail screen for a stamp card from the stamp passed through newInstance's arguments.
 * onCreateView draws the images, the card with one entry per history record, the log list and the
 * counts. It shows a coupon-achieved banner unless a preference key for the current completion has
 * already been set. Pressing the coupon button sets that key, makes the activity-scoped coupon
 * view model reload, and posts a bus action to replace this screen with the coupon list.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.stamp

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.view.StampCardView
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult
import java.text.SimpleDateFormat
import java.util.Locale

class StampDetailStampFragment : BaseFragment() {

    companion object {
        const val ARG_STAMP = "stamp"

        fun newInstance(stamp: StampStocksResult.Stamp): StampDetailStampFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_STAMP, stamp)

            val fragment = StampDetailStampFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_stamp_detail_stamp, container, false)

        val args = requireArguments()
        val stamp = args.getSerializable(ARG_STAMP) as StampStocksResult.Stamp

        // スタンプ画像表示
        val imageMain = v.findViewById<ImageView>(R.id.image_stamp_main)
        // The main image is always requested, with no empty check, unlike the optional sub image
        // below.
        Glide.with(imageMain)
            .load(stamp.frontImage)
            .override(Target.SIZE_ORIGINAL)
            .into(imageMain)
        val imageSub = v.findViewById<ImageView>(R.id.image_stamp_sub)
        if (!TextUtils.isEmpty(stamp.frontSubImage)) {
            imageSub.visibility = View.VISIBLE
            Glide.with(imageSub)
                .load(stamp.frontSubImage)
                .override(Target.SIZE_ORIGINAL)
                .into(imageSub)
        } else {
            imageSub.visibility = View.GONE
        }

        // カード番号表示
        v.findViewById<TextView>(R.id.text_card_no).text = stamp.stampCardNo.toString()

        // スタンプカード表示
        val stampCardView = v.findViewById<StampCardView>(R.id.stamp_card)
        // The total is set and the card is cleared before stamps are added, so rebuilding the view
        // never appends to stamps left from an earlier build.
        stampCardView.setTotalStamps(stamp.compNum)
        stampCardView.clearStamps()
        val sdf = SimpleDateFormat(getString(R.string.format_date_md), Locale.JAPAN)
        // History is walked from its last element to its first, and each record adds its stamp
        // count under its month/day label.
        for (history in stamp.histories.reversed()) {
            val dateText = sdf.format(history.processDate)
            stampCardView.addStamps(dateText, history.getStampNum)
        }

        // スタンプ獲得履歴
        val layoutStampHistory = v.findViewById<ViewGroup>(R.id.layout_stamp_history)
        // One inflated row per log entry. An empty log list hides the whole section instead of
        // leaving an empty container.
        if (stamp.logDisps.isNotEmpty()) {
            val sdf = SimpleDateFormat(getString(R.string.format_date_2d), Locale.JAPAN)
            for (logDisp in stamp.logDisps) {
                val textView = inflater.inflate(R.layout.listitem_stamp_log, layoutStampHistory, false) as TextView
                textView.text = getString(R.string.format_stamp_log, sdf.format(logDisp.processDate), logDisp.logText)
                layoutStampHistory.addView(textView)
            }
        } else {
            layoutStampHistory.visibility = View.GONE
        }

        // 獲得数／達成数表示
        v.findViewById<TextView>(R.id.text_current_num).text = stamp.currentNum.toString()
        v.findViewById<TextView>(R.id.text_comp_num).text = stamp.compNum.toString()

        // クーポン達成表示
        val layoutCouponAchieved = v.findViewById<View>(R.id.layout_coupon_achieved)
        // Number of completed cards by integer division. For example, 23 stamps with compNum 10
        // gives 2. When compNum is 0, the raw total is used, which avoids division by zero.
        val compCount = if (stamp.compNum > 0) stamp.totalGetStampNum / stamp.compNum else stamp.totalGetStampNum
        // The key includes the completion count, so each new completed card produces a new key,
        // and the banner can appear again even after an earlier one was confirmed.
        val stampConfirmedKey = "stampConfirmed${stamp.stampId}-${compCount}"
        if (stamp.newCouponFlg == 1 && !PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(stampConfirmedKey, false)) {
            layoutCouponAchieved.visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.text_stamp_achievement).text = getString(R.string.label_stamp_achievement, stamp.compNum)
        } else {
            layoutCouponAchieved.visibility = View.GONE
        }
        // The listener is attached even when the banner is hidden.
        v.findViewById<View>(R.id.button_coupon).setOnClickListener {
            onCouponButtonClick(stampConfirmedKey)
        }

        // 備考
        val webView = v.findViewById<WebView>(R.id.webview)
        webView.loadDataWithBaseURL(null, stamp.infoText, "text/html", "utf-8", null)
        webView.setBackgroundColor(0)
        webView.settings.defaultFontSize = 14

        return v
    }

    /**
     * Marks the banner for this completion as confirmed, then opens the coupon list. The key comes
     * from onCreateView, so it matches the completion count shown when the view was built.
     */
    private fun onCouponButtonClick(stampConfirmedKey: String) {
        // スタンプ獲得クーポン確認レコードをセットする
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // apply() writes asynchronously, but the in-memory preferences are updated at once, so a
        // rebuilt view reads the flag as true.
        preferences.edit().run {
            putBoolean(stampConfirmedKey, true)
            apply()
        }
        // クーポンリストを再取得させる
        val couponViewModel by activityViewModels<CouponViewModel>()
        // Invalidating through the activity-scoped view model makes the coupon screen reached next
        // load a fresh list rather than a cached one that lacks the new coupon.
        couponViewModel.invalidateCoupons()
        // クーポンページを表示する
        BusHolder.get().post(ReplaceFragmentAction(CouponFragment.newInstance()))
    }

}
