/*
 * Shows one coupon image in a WebView that fits the page to the image width and allows pinch zoom,
 * and closes back through the back stack. newInstance passes the image URL in the arguments under
 * ARG_COUPON_IMAGE_URL.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment

class CouponImageFragment : BaseFragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_coupon_image, container, false)

        // 閉じるボタン
        val closeBtn = view.findViewById<ImageButton>(R.id.button_close)
        closeBtn.setOnClickListener { parentFragmentManager.popBackStack() }

        // newInstance leaves out the key when given null, so getString returns null and the !!
        // below throws; callers must pass a URL.
        val couponImageUrl = requireArguments().getString(ARG_COUPON_IMAGE_URL)

        val webView = view.findViewById<WebView>(R.id.webview)
        webView.loadUrl(couponImageUrl!!)
        webView.settings.useWideViewPort = true //漫画サイトみたいに画像の幅に合わせてWebViewを表示
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true // ズームを使う
        webView.settings.displayZoomControls = false // 画面上のズームを非使用 WebViewのピンチ操作によるズームだけ使う

        return view
    }

    companion object
    {
        const val ARG_COUPON_IMAGE_URL = "couponImageUrl"

        fun newInstance(couponImageUrl: String?): CouponImageFragment
        {
            val fragment = CouponImageFragment()
            val args = Bundle()
            // For a null URL the Bundle gets no entry at all, rather than a stored null.
            if (couponImageUrl != null)
            {
                args.putString(ARG_COUPON_IMAGE_URL, couponImageUrl)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
