/*
 * Shows one online-shop coupon passed in as a serialized Coupon extra, filling the views from its
 * detail in onCreate. The detail's shop name fills two formatted strings. Its promotion code is
 * shown in a TextView and can be copied to the clipboard. Its URL opens the shop site through an
 * ACTION_VIEW intent, and two HTML snippets are rendered in WebViews. The copy button reads the
 * code back from the displayed TextView, so onCreate must fill that view before the copy action
 * can give a useful result.
 */
package jp.zenvolix.aeon_okaimono.app.activity.coupon

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.view.CustomToast
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

class EcCouponDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ec_coupon_detail)

        // クーポン取得
        val coupon = intent.getSerializableExtra(EXTRA_COUPON) as Coupon
        // With no detail, onCreate stops here and none of the buttons get listeners, including
        // close.
        val couponDetail = coupon.couponDetail ?: return

        // クーポン画像
        val imageCoupon = findViewById<ImageView>(R.id.image)
        Glide.with(this)
            .load(couponDetail.image)
            .placeholder(R.drawable.placeholder_coupon)
            .transition(DrawableTransitionOptions.withCrossFade(100))
            .override(Target.SIZE_ORIGINAL)
            .into(imageCoupon)

        // EC専用クーポンの説明文
        findViewById<TextView>(R.id.text_ec_coupon_desc).text = getString(
            R.string.label_coupon_ec_coupon_desc, couponDetail.ecName)

        // プロモーションコード
        findViewById<TextView>(R.id.text_promotion_code).text = couponDetail.proNo

        // ECサイトへのボタン
        findViewById<TextView>(R.id.text_button_to_ec_site).text = getString(
            R.string.button_to_ec_site, couponDetail.ecName)
        // The URL is parsed only when the button is tapped, and the current couponDetail is
        // captured by the lambda.
        findViewById<View>(R.id.button_to_ec_site).setOnClickListener {

            // ECサイトへ遷移
            val intentToEcSite = Intent(Intent.ACTION_VIEW, Uri.parse(couponDetail.ecUrl))
            startActivity(intentToEcSite)

        }

        // コピーボタン
        findViewById<View>(R.id.button_copy).setOnClickListener {
            // The copy action reads the code that is on screen, not the coupon object, so it
            // copies exactly what the user sees.
            copyPromotionCodeToClipboard()
        }

        // クーポン詳細情報
        val webViewHowtoText = findViewById<WebView>(R.id.webview_howto_text)
        val webViewDiscountText = findViewById<WebView>(R.id.webview_discount_text)
        // Both HTML texts must be non-null, because !! throws; a background of 0 is transparent.
        webViewHowtoText.loadDataWithBaseURL(null, couponDetail.howtoText!!, "text/html", "utf-8", null)
        webViewHowtoText.setBackgroundColor(0)
        webViewHowtoText.settings.defaultFontSize = 14
        webViewDiscountText.loadDataWithBaseURL(null, couponDetail.discountText!!, "text/html", "utf-8", null)
        webViewDiscountText.setBackgroundColor(0)
        webViewDiscountText.settings.defaultFontSize = 14

        // 戻る
        findViewById<View>(R.id.button_close).setOnClickListener {
            finish()
        }
    }

    /**
     * クリップボードにプロモーションコードをコピーする
     */
    private fun copyPromotionCodeToClipboard() {

        // Reads the code back from the TextView that onCreate filled, which keeps the copy tied to
        // the displayed value.
        val textCouponCode = findViewById<TextView>(R.id.text_promotion_code).text
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // クリップボードにクーポンコードをコピーする
        val clip = ClipData.newPlainText("promotionCode", textCouponCode)
        // Setting the primary clip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip)

        // コピー完了を通知する
        val toast = CustomToast.Builder(this)
            .layout(R.layout.toast_custom, R.id.text)
            .gravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 0)
            .margin(0f, 0f)
            .makeText(R.string.toast_copy_promotion_code, Toast.LENGTH_SHORT)
        // The toast is shown at the bottom centre with zero offsets and margins, confirming that
        // the copy succeeded.
        toast.show()
    }

    companion object {

        /**
         * Callers must store the Coupon under this key, and onCreate casts the extra to Coupon.
         */
        const val EXTRA_COUPON = "coupon"

    }

}
