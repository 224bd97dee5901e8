/*
 * Shows one store coupon passed in as a serialized Coupon extra under EXTRA_COUPON, in a single
 * pass through onCreate. The coupon's detail supplies the image loaded with Glide and three HTML
 * snippets rendered in WebViews. The coupon's group count decides whether the remaining-count row
 * is visible. A Braze in-app message listener is installed before the layout is set, and the close
 * button only finishes the activity.
 */
package jp.zenvolix.aeon_okaimono.app.activity.coupon

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

class CouponDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets a listener on the shared Braze manager instance, so it replaces whatever listener
        // was set before and stays in place after this screen closes.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(
            CustomListenerDisplayNow()
        )

        setContentView(R.layout.activity_coupon_detail)

        // クーポン取得
        val coupon = intent.getSerializableExtra(EXTRA_COUPON) as Coupon
        // With no detail the method returns right after setContentView, so the layout stays on
        // screen unfilled and the close button gets no listener.
        val couponDetail = coupon.couponDetail ?: return

        // クーポン画像
        val imageCoupon = findViewById<ImageView>(R.id.image)
        Glide.with(this)
            .load(couponDetail.image)
            .placeholder(R.drawable.placeholder_coupon)
            .transition(DrawableTransitionOptions.withCrossFade(100))
            .override(Target.SIZE_ORIGINAL)
            .into(imageCoupon)

        // 残りもぎれる数
        val groupNum = coupon.groupNum ?: 0
        // A missing count becomes 0, so the row is shown only for 2 or more; for example 3 shows
        // "3", while 1, 0 or null hide the row.
        if (groupNum > 1) {
            findViewById<View>(R.id.layout_group_num).visibility = View.VISIBLE
            val textGroupNum = findViewById<TextView>(R.id.text_group_num)
            textGroupNum.text = coupon.groupNum?.toString()
        } else {
            findViewById<View>(R.id.layout_group_num).visibility = View.GONE
        }

        // クーポン詳細情報
        val webViewHowtoText = findViewById<WebView>(R.id.webview_howto_text)
        val webViewShopText = findViewById<WebView>(R.id.webview_shop_text)
        val webViewDiscountText = findViewById<WebView>(R.id.webview_discount_text)
        // All three HTML texts must be non-null here, because the !! operator throws on null.
        webViewHowtoText.loadDataWithBaseURL(null, couponDetail.howtoText!!, "text/html", "utf-8", null)
        // A colour value of 0 is fully transparent, so the layout's background shows through each
        // WebView.
        webViewHowtoText.setBackgroundColor(0)
        webViewHowtoText.settings.defaultFontSize = 14
        webViewShopText.loadDataWithBaseURL(null, couponDetail.shopText!!, "text/html", "utf-8", null)
        webViewShopText.setBackgroundColor(0)
        webViewShopText.settings.defaultFontSize = 14
        webViewDiscountText.loadDataWithBaseURL(null, couponDetail.discountText!!, "text/html", "utf-8", null)
        webViewDiscountText.setBackgroundColor(0)
        webViewDiscountText.settings.defaultFontSize = 14

        // 戻る
        findViewById<View>(R.id.button_close).setOnClickListener {
            finish()
        }
    }

    companion object {

        /**
         * Callers must put the Coupon under this key, and onCreate casts the extra to Coupon.
         */
        const val EXTRA_COUPON = "coupon"

    }

}
