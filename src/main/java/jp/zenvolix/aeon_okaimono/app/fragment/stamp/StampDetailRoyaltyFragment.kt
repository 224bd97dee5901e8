/*
 * Builds a read-only detail screen from a stamp's royalty data. newInstance stores the stamp in
 * the fragment arguments. onCreateView reads it back, throws if the royalty block is null, and
 * fills every view in one pass: image, progress, totals, next-coupon amount, latest unread
 * achievement, period, per-tier remaining or achieved rows, HTML notes, and the available or
 * terminated section. The tiers named 30000, 50000, 80000 and 100000 are scanned in ascending
 * order for the next target and in descending order for the achievement message.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.view.ProgressCircle
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class StampDetailRoyaltyFragment : BaseFragment() {

    companion object {
        const val ARG_STAMP = "stamp"

        /**
         * Puts the stamp in the arguments bundle so that onCreateView can read it back with the
         * same ARG_STAMP key, including after the fragment is recreated from its saved arguments.
         */
        fun newInstance(stamp: StampStocksResult.Stamp): StampDetailRoyaltyFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_STAMP, stamp)

            val fragment = StampDetailRoyaltyFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_stamp_detail_royalty, container, false)

        val args = requireArguments()
        val stamp = args.getSerializable(ARG_STAMP) as StampStocksResult.Stamp
        // The whole screen depends on the royalty block, so a stamp without one fails here before
        // any view is filled.
        val royalty = stamp.royalty ?: throw IllegalArgumentException("royalty is null")

        // スタンプ画像表示
        val imageSub = v.findViewById<ImageView>(R.id.image_stamp_sub)
        // The image view is hidden when the URL is null or empty, so no blank space is left.
        // Otherwise Glide loads the image at its original size instead of the view's size.
        if (!TextUtils.isEmpty(royalty.frontImage)) {
            imageSub.visibility = View.VISIBLE
            Glide.with(imageSub)
                .load(royalty.frontImage)
                .override(Target.SIZE_ORIGINAL)
                .into(imageSub)
        } else {
            imageSub.visibility = View.GONE
        }

        // 進捗バー
        v.findViewById<ProgressCircle>(R.id.progress).progress = royalty.progress

        // 累計購入額
        val numberFormat = NumberFormat.getNumberInstance()
        // NumberFormat uses the device's default locale for grouping, so 123456 shows as "123,456"
        // where commas are the grouping mark.
        v.findViewById<TextView>(R.id.text_total_amount).text = numberFormat.format(royalty.totalAmount)

        // 次回のクーポンまで
        var nextRemainingAmount = 0
        // Picks the first tier, lowest first, that still has a positive remaining amount. For
        // example, with 30000 at 0 and 50000 at 12000, the value is 12000. If every tier is at 0
        // or below, the value stays 0.
        if (royalty.remainingAmount30000 > 0) {
            nextRemainingAmount = royalty.remainingAmount30000
        } else if (royalty.remainingAmount50000 > 0) {
            nextRemainingAmount = royalty.remainingAmount50000
        } else if (royalty.remainingAmount80000 > 0) {
            nextRemainingAmount = royalty.remainingAmount80000
        } else if (royalty.remainingAmount100000 > 0) {
            nextRemainingAmount = royalty.remainingAmount100000
        }
        val layoutRemainingNextCoupon = v.findViewById<View>(R.id.layout_remaining_next_coupon)
        val textRemainingNextCoupon = v.findViewById<TextView>(R.id.text_remaining_next_coupon)
        if (nextRemainingAmount > 0) {
            textRemainingNextCoupon.text = numberFormat.format(nextRemainingAmount)
            layoutRemainingNextCoupon.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE, so the row keeps its space in the layout when no tier is
            // left.
            layoutRemainingNextCoupon.visibility = View.INVISIBLE
        }

        // 直近達成項目
        var achievementText: String? = null
        val layoutAchievement = v.findViewById<View>(R.id.layout_achievement)
        val textAchievement = v.findViewById<TextView>(R.id.text_achievement)
        // Scans from the highest tier down and takes the first one that is reached (remaining 0)
        // and has its read flag at 0. For example, with 30000 and 50000 both at 0 and readFlg50000
        // at 0, the 50000 message wins even if 30000 is also unread.
        if (royalty.remainingAmount100000 == 0 && royalty.readFlg100000 == 0) {
            achievementText = getString(R.string.label_stamp_royalty_achievement_100000_coupon)
        } else if (royalty.remainingAmount80000 == 0 && royalty.readFlg80000 == 0) {
            achievementText = getString(R.string.label_stamp_royalty_achievement_80000_coupon)
        } else if (royalty.remainingAmount50000 == 0 && royalty.readFlg50000 == 0) {
            achievementText = getString(R.string.label_stamp_royalty_achievement_50000_coupon)
        } else if (royalty.remainingAmount30000 == 0 && royalty.readFlg30000 == 0) {
            achievementText = getString(R.string.label_stamp_royalty_achievement_30000_coupon)
        }
        if (achievementText != null) {
            textAchievement.text = achievementText
            layoutAchievement.visibility = View.VISIBLE
        } else {
            layoutAchievement.visibility = View.GONE
        }

        // 集計期間
        val textTerm = v.findViewById<TextView>(R.id.text_term)
        // The date pattern comes from a string resource and is formatted with the Japanese locale,
        // whatever the device locale is.
        val sdf = SimpleDateFormat(getString(R.string.format_date_1d), Locale.JAPAN)
        textTerm.text = getString(R.string.label_stamp_royalty_term_start_end, sdf.format(royalty.termDatetimeS), sdf.format(royalty.termDatetimeE))

        // 累計購入金額（前回終了時）
        v.findViewById<TextView>(R.id.text_prev_total_amount).text = numberFormat.format(royalty.prevTotalAmount)
        // Both views get the same previous total.
        v.findViewById<TextView>(R.id.text_prev_total_amount_terminated).text = numberFormat.format(royalty.prevTotalAmount)

        // 次のクーポンまで／達成済
        val layoutRemaining30000 = v.findViewById<View>(R.id.layout_remaining30000)
        val layoutRemaining50000 = v.findViewById<View>(R.id.layout_remaining50000)
        val layoutRemaining80000 = v.findViewById<View>(R.id.layout_remaining80000)
        val layoutRemaining100000 = v.findViewById<View>(R.id.layout_remaining100000)
        val layoutRemaining30000Achieved = v.findViewById<View>(R.id.layout_remaining30000_achieved)
        val layoutRemaining50000Achieved = v.findViewById<View>(R.id.layout_remaining50000_achieved)
        val layoutRemaining80000Achieved = v.findViewById<View>(R.id.layout_remaining80000_achieved)
        val layoutRemaining100000Achieved = v.findViewById<View>(R.id.layout_remaining100000_achieved)
        val textRemaining30000 = v.findViewById<TextView>(R.id.text_remaining30000)
        val textRemaining50000 = v.findViewById<TextView>(R.id.text_remaining50000)
        val textRemaining80000 = v.findViewById<TextView>(R.id.text_remaining80000)
        val textRemaining100000 = v.findViewById<TextView>(R.id.text_remaining100000)
        // Each tier shows exactly one of its pair: the remaining-amount row while its amount is
        // positive, or the achieved row when it is 0 or below.
        if (royalty.remainingAmount30000 > 0) {
            textRemaining30000.text = numberFormat.format(royalty.remainingAmount30000)
            layoutRemaining30000.visibility = View.VISIBLE
            layoutRemaining30000Achieved.visibility = View.GONE
        } else {
            layoutRemaining30000.visibility = View.GONE
            layoutRemaining30000Achieved.visibility = View.VISIBLE
        }
        if (royalty.remainingAmount50000 > 0) {
            textRemaining50000.text = numberFormat.format(royalty.remainingAmount50000)
            layoutRemaining50000.visibility = View.VISIBLE
            layoutRemaining50000Achieved.visibility = View.GONE
        } else {
            layoutRemaining50000.visibility = View.GONE
            layoutRemaining50000Achieved.visibility = View.VISIBLE
        }
        if (royalty.remainingAmount80000 > 0) {
            textRemaining80000.text = numberFormat.format(royalty.remainingAmount80000)
            layoutRemaining80000.visibility = View.VISIBLE
            layoutRemaining80000Achieved.visibility = View.GONE
        } else {
            layoutRemaining80000.visibility = View.GONE
            layoutRemaining80000Achieved.visibility = View.VISIBLE
        }
        if (royalty.remainingAmount100000 > 0) {
            textRemaining100000.text = numberFormat.format(royalty.remainingAmount100000)
            layoutRemaining100000.visibility = View.VISIBLE
            layoutRemaining100000Achieved.visibility = View.GONE
        } else {
            layoutRemaining100000.visibility = View.GONE
            layoutRemaining100000Achieved.visibility = View.VISIBLE
        }

        // 備考
        val webView = v.findViewById<WebView>(R.id.webview)
        // The HTML is loaded with no base URL, so relative links or images in infoText have
        // nothing to resolve against.
        webView.loadDataWithBaseURL(null, royalty.infoText, "text/html", "utf-8", null)
        // Colour 0 is fully transparent, so the fragment's own background shows through the notes.
        webView.setBackgroundColor(0)
        webView.settings.defaultFontSize = 14

        // 利用開始／終了
        val layoutAvailable = v.findViewById<View>(R.id.layout_available)
        val layoutTerminated = v.findViewById<View>(R.id.layout_terminated)
        // Only the value 1 counts as terminated. Any other value shows the available section.
        if (royalty.terminateFlg == 1) {
            layoutAvailable.visibility = View.GONE
            layoutTerminated.visibility = View.VISIBLE
        } else {
            layoutAvailable.visibility = View.VISIBLE
            layoutTerminated.visibility = View.GONE
        }

        return v
    }

}
