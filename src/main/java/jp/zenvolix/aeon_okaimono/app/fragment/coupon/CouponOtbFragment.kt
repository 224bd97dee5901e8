/*
 * Shows a one-time barcode: an image loaded from a path, with its 16-character string printed
 * below in four groups, and a countdown to a deadline held in limit. newInstance stores the path,
 * string and coupon id lists as arguments. onViewCreated formats the string and calls showBarcode,
 * whose Glide listener starts createTimer once the image is ready. The timer's Handler runnable
 * ticks each second until the deadline, then swaps the barcode for the redisplay layout. The
 * redisplay button runs regenerateBarcode, which resets limit, requests a new code through the web
 * API, saves its string in preferences and calls showBarcode again; showBarcode and runnable are
 * shared across these steps.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.braze.Braze
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import jp.zenvolix.aeon_okaimono.CustomListenerDiscard
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.OtbCouponCreateRequest
import jp.zenvolix.aeon_okaimono.webapi.result.OtbCouponCreateResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * OTBクーポン表示画面
 */
class CouponOtbFragment : CouponListParentFragment() {

    companion object {

        /**
         * 5 * 1000 * 60 = 300000 ms, so each countdown lasts five minutes from the moment limit is
         * set.
         */
        private const val COUNT_DOWN_MILLISECOND: Long = 5 * 1000 * 60
        /**
         * Delay between countdown ticks posted by the runnable in createTimer.
         */
        private const val INTERVAL_MILLISECOND: Long = 1000

        /**
         * Argument keys, written by newInstance and read back in onViewCreated and
         * regenerateBarcode.
         */
        const val ARG_OTB_PATH: String = "otb_path"
        const val ARG_OTB_STRING: String = "otb_string"
        const val ARG_COUPONS: String = "coupons"
        const val ARG_SPCOUPONS: String = "spcoupons"

        /**
         * The id lists default to empty and are stored as Serializable, which is why
         * regenerateBarcode casts them back to ArrayList when it builds a new request.
         */
        fun newInstance(path: String, string: String, coupons: ArrayList<Int> = arrayListOf(), spcoupons: ArrayList<OtbCouponCreateRequest.SpcouponIds> = arrayListOf(),): CouponOtbFragment {
            val fragment = CouponOtbFragment()
            val bundle = Bundle()
            bundle.putString(ARG_OTB_PATH, path)
            bundle.putString(ARG_OTB_STRING, string)
            bundle.putSerializable(ARG_COUPONS, coupons)
            bundle.putSerializable(ARG_SPCOUPONS, spcoupons)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Coroutines from this scope start on the IO dispatcher, so every view change below is wrapped
     * in withContext(Dispatchers.Main).
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    /**
     * The single pending countdown tick; each place that starts or restarts the countdown removes
     * it first, so only one tick chain runs at a time.
     */
    internal var runnable: Runnable? = null
    /**
     * The no-argument Handler posts to the Looper of the thread that constructs the fragment.
     */
    internal val handler = Handler()
    /**
     * Absolute deadline in epoch milliseconds; it is first set when the fragment object is
     * constructed, so the first countdown runs from construction rather than from image load, and
     * regenerateBarcode resets it.
     */
    internal var limit: Long = System.currentTimeMillis() + COUNT_DOWN_MILLISECOND

    /**
     * True after a successful image load and false after a failed load or an expired-coupon error;
     * onViewCreated reads it when the view is recreated to choose between loading the barcode and
     * showing the failure layout.
     */
    private var showBarcode = true

    override fun isShowNavigation(): Boolean {
        return false
    }

    /**
     * The parent's loading hooks are left empty; this screen runs its own loading layer in
     * regenerateBarcode.
     */
    override fun onStartCouponLoading() {
    }

    override fun onCompleteCouponLoading() {
    }

    /**
     * crate FragmentView
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_coupon_otb_scan, container, false)

        val closeButton = view.findViewById<View>(R.id.button_close)
        // Closing pops this screen off the back stack.
        closeButton.setOnClickListener { _ ->
            parentFragmentManager.popBackStack()
        }

        val redisplayButton = view.findViewById<View>(R.id.button_redisplay)
        // Requests a new code rather than reloading the old path.
        redisplayButton.setOnClickListener { _ ->
            regenerateBarcode()
        }

        val transitionHomeButton = view.findViewById<View>(R.id.button_transition_home)
        transitionHomeButton.setOnClickListener { _ ->
            BusHolder.get().post(ReplaceFragmentAction(HomeFragment(), false))
        }

        // Runs each time the view is created, so the custom event is logged again whenever the
        // fragment returns from the back stack.
        Braze.getInstance(requireContext()).logCustomEvent("クーポン利用")
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDiscard())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If either string argument is missing, the inflated layout is left as it is and no image
        // is loaded.
        val args = requireArguments()
        val path = args.getString(ARG_OTB_PATH) ?: return
        val string = args.getString(ARG_OTB_STRING) ?: return

        val textBarcodeString = view.findViewById<TextView>(R.id.text_barcode_string)
        // Requires at least 16 characters, otherwise substring throws; any characters beyond 16
        // are not shown. Example: "1234567890123456" is displayed as "1234 5678 9012 3456".
        val otbString = arrayOf(
            string.substring(0, 4),
            string.substring(4, 8),
            string.substring(8, 12),
            string.substring(12, 16)
        )
        textBarcodeString.text = otbString.joinToString(separator = " ")

        // showBarcode starts out true, so only a recreated view after a failure skips the load and
        // shows the failure layout.
        if (showBarcode) {
            showBarcode(path)
        } else {

            val layoutOtbRelated: View = view.findViewById(R.id.layout_otb_related)
            val layoutOtb: View = view.findViewById(R.id.layout_otb)
            val layoutOtbFailed: View = view.findViewById(R.id.layout_otb_display_fail)
            val layoutOtbRedispaly: View = view.findViewById(R.id.layout_text_redisplay)

            layoutOtbRelated.visibility = View.VISIBLE
            layoutOtb.visibility = View.GONE
            layoutOtbFailed.visibility = View.VISIBLE
            layoutOtbRedispaly.visibility = View.GONE
        }
    }

    /**
     * Bus registration, screen brightness and screenshot blocking are applied only while resumed
     * and undone in onPause in the same order.
     */
    override fun onResume() {
        super.onResume()
        BusHolder.get().register(this)
        setScreenBrightness(true)
        setScreenshotEnabled(false)
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
        setScreenBrightness(false)
        setScreenshotEnabled(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any pending tick so the runnable stops touching views once they are gone; a new
        // view starts its own countdown when its barcode loads.
        if (runnable != null) handler.removeCallbacks(runnable!!)
    }

    /**
     * バーコード再表示
     */
    private fun regenerateBarcode() {

        // Runs on IO; the loading layer is shown on the main thread before any database or network
        // work.
        scope.launch {

            withContext(Dispatchers.Main) {
                showLoadingLayer()
            }

            // If the view is already gone, the coroutine stops before any request is made.
            val layoutOtbRelated: View = view?.findViewById(R.id.layout_otb_related) ?: return@launch
            val layoutOtb: View = view?.findViewById(R.id.layout_otb) ?: return@launch
            val layoutOtbFailed: View = view?.findViewById(R.id.layout_otb_display_fail) ?: return@launch
            val layoutOtbRedispaly: View = view?.findViewById(R.id.layout_text_redisplay) ?: return@launch

            // Two clients: the one built with "cloudRunBaseUrl" creates the code, the default one
            // refreshes the access token.
            val cloudRunClient = WebAPIClient.get(requireContext(), "cloudRunBaseUrl")
            val client = WebAPIClient.get(requireContext())

            val request = OtbCouponCreateRequest()
            val db = AppDatabase.getDatabase(requireContext())
            val devicePropertyDao = db.devicePropertyDao()
            val memberDao = db.memberDao()
            val preference = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val editor = preference.edit()
            val deviceKey = devicePropertyDao.getValue("device_key")
            val secretKey = devicePropertyDao.getValue("secret_key")
            // Without a stored member the coroutine returns here and no request is sent.
            val member = memberDao.load() ?: return@launch
            request.app_id = member.appId
            request.device_key = deviceKey
            request.secretKey = secretKey
            // The string saved by the previous successful request is sent as before_otb; it is
            // null before the first regeneration.
            request.before_otb = preference.getString("OTB_STRING", null)

            val args = requireArguments()
            val couponIds = args.getSerializable(ARG_COUPONS) as ArrayList<Int>
            val spcouponIds = args.getSerializable(ARG_SPCOUPONS) as ArrayList<OtbCouponCreateRequest.SpcouponIds>
            request.coupon = couponIds
            request.spcoupon = spcouponIds

            // The old tick is cancelled and the deadline reset before the request, so the new five
            // minutes count from this point, not from when the image loads.
            if (runnable != null) handler.removeCallbacks(runnable!!)
            limit = System.currentTimeMillis() + COUNT_DOWN_MILLISECOND

            var response: OtbCouponCreateResult

            try {
                // Order: refresh the token, invalidate the cached coupons, wait 100 ms, then
                // create the code.
                client.refreshAccessToken()

                viewModel.invalidateCoupons()

                delay(100)

                response = cloudRunClient.couponOtbCreate(request)

                // The new string replaces OTB_STRING so the next regeneration sends it as
                // before_otb.
                editor.remove("OTB_STRING")
                editor.putString("OTB_STRING", response.otbString)
                editor.apply()

            } catch (e: APIException) {

                // Code 4501 shows the failure layout and a dialog that cannot be dismissed without
                // OK, which pops this screen; showBarcode is cleared so a recreated view also
                // shows failure.
                if (e.code == 4501) {

                    withContext(Dispatchers.Main) {

                        layoutOtbRelated.visibility = View.VISIBLE
                        layoutOtb.visibility = View.GONE
                        layoutOtbFailed.visibility = View.VISIBLE
                        layoutOtbRedispaly.visibility = View.GONE

                        hideLoadingLayer()

                        showBarcode = false

                        AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setMessage("クーポンの有効期限が切れているものがあります。")
                            .setPositiveButton(R.string.button_ok) { _, _ ->
                                parentFragmentManager.popBackStack()
                            }
                            .show()
                    }

                } else {

                    withContext(Dispatchers.Main) {

                        layoutOtbRelated.visibility = View.VISIBLE
                        layoutOtb.visibility = View.GONE
                        layoutOtbFailed.visibility = View.VISIBLE
                        layoutOtbRedispaly.visibility = View.GONE

                        hideLoadingLayer()
                    }
                    // Other API codes get the same failure layout and are rethrown to the scope;
                    // an exception thrown from this catch is not caught by the next catch clause.
                    throw e
                }
                // Only the 4501 branch reaches this return, since the else branch throws.
                return@launch

            } catch (e: Exception) {

                // Non-API failures show the failure layout and are rethrown.
                withContext(Dispatchers.Main) {

                    layoutOtbRelated.visibility = View.VISIBLE
                    layoutOtb.visibility = View.GONE
                    layoutOtbFailed.visibility = View.VISIBLE
                    layoutOtbRedispaly.visibility = View.GONE

                    hideLoadingLayer()
                }
                throw e
            }

            // showBarcode launches its own coroutine, so the text below may be set before the
            // image finishes loading; the text stays hidden until onResourceReady.
            showBarcode(response.otbPath)

            withContext(Dispatchers.Main) {

                view?.findViewById<TextView>(R.id.text_barcode_string)?.let {
                    // Same four-group split as onViewCreated, with the same 16-character
                    // requirement.
                    val string = arrayOf(
                        response.otbString.substring(0, 4),
                        response.otbString.substring(4, 8),
                        response.otbString.substring(8, 12),
                        response.otbString.substring(12, 16)
                    )
                    it.text = string.joinToString(separator = " ")
                }

                hideLoadingLayer()
            }
        }
    }

    /**
     * OTB表示
     */
    private fun showBarcode(otbPath: String) {

        // All lookups run on the main thread; if any view is missing, nothing is loaded.
        scope.launch {

            withContext(Dispatchers.Main) {

                val layoutOtbRelated: View = view?.findViewById(R.id.layout_otb_related) ?: return@withContext
                val layoutOtb: View = view?.findViewById(R.id.layout_otb) ?: return@withContext
                val layoutOtbFailed: View = view?.findViewById(R.id.layout_otb_display_fail) ?: return@withContext
                val layoutOtbRedispaly: View = view?.findViewById(R.id.layout_text_redisplay) ?: return@withContext

                val imageBarcode = view?.findViewById<ImageView>(R.id.image_barcode) ?: return@withContext
                val textBarcodeString = view?.findViewById<TextView>(R.id.text_barcode_string) ?: return@withContext

                textBarcodeString.visibility = View.GONE

                // Glide.with(this) ties the request to the fragment's lifecycle.
                Glide.with(this@CouponOtbFragment)
                    .load(otbPath)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning true marks the event handled, so a null drawable leaves
                            // the layouts unchanged and starts no timer.
                            if (resource == null) return true
                            layoutOtbRelated.visibility = View.VISIBLE
                            layoutOtb.visibility = View.VISIBLE
                            layoutOtbFailed.visibility = View.GONE
                            layoutOtbRedispaly.visibility = View.GONE
                            textBarcodeString.visibility = View.VISIBLE
                            // The countdown row that an expired barcode hid shows again.
                            view?.findViewById<View>(R.id.layout_text_expiration_time)?.visibility = View.VISIBLE

                            // The countdown runs to the existing limit, so time spent loading the
                            // image counts against the five minutes.
                            createTimer()
                            showBarcode = true

                            // Returning false lets Glide place the drawable into imageBarcode as
                            // usual.
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            layoutOtbRelated.visibility = View.VISIBLE
                            layoutOtb.visibility = View.GONE
                            layoutOtbFailed.visibility = View.VISIBLE
                            layoutOtbRedispaly.visibility = View.GONE

                            showBarcode = false

                            // Returning false leaves Glide's own failure handling for the target
                            // in place.
                            return false
                        }
                    })
                    .into(imageBarcode)
            }
        }
    }

    /**
     * 有効期限切れ設定
     */
    internal fun createTimer() {

        // Views are looked up again on each call so the runnable updates the current view's
        // widgets.
        scope.launch {

            withContext(Dispatchers.Main) {

                val textExpirationTime =
                    view?.findViewById<TextView>(R.id.text_expiration_time)
                val layoutOtbRelated: View? = view?.findViewById(R.id.layout_otb_related)
                val layoutOtb: View? = view?.findViewById(R.id.layout_otb)
                val layoutOtbFailed: View? = view?.findViewById(R.id.layout_otb_display_fail)
                val layoutOtbRedispaly: View? = view?.findViewById(R.id.layout_text_redisplay)
                val layoutExpirationTime: View? = view?.findViewById(R.id.layout_text_expiration_time)

                if (runnable != null) handler.removeCallbacks(runnable!!)

                runnable = object : Runnable {
                    override fun run() {
                        // Integer division truncates: 61500 ms left gives 61 seconds, and 999 ms
                        // left gives 0, which ends the countdown.
                        val sec = (limit - System.currentTimeMillis()) / 1000
                        textExpirationTime!!.text = formatSeconds(sec)

                        // On expiry, only the redisplay layout stays visible, the countdown row is
                        // hidden and no further tick is posted.
                        if (sec < 1) {
                            handler.removeCallbacks(this)
                            layoutOtbRelated?.visibility = View.GONE
                            layoutOtb?.visibility = View.GONE
                            layoutOtbFailed?.visibility = View.GONE
                            layoutOtbRedispaly?.visibility = View.VISIBLE
                            textExpirationTime.text = "0:00"
                            layoutExpirationTime?.visibility = View.GONE
                        } else {
                            handler.postDelayed(this, INTERVAL_MILLISECOND)
                        }
                    }
                }
                // The first tick runs as soon as the handler processes it; later ticks come every
                // INTERVAL_MILLISECOND.
                handler.post(runnable!!)
            }
        }
    }

    /**
     * Splits seconds into minutes and remainder for the format_time_m_s resource; 125 passes 2 and
     * 5, and any negative value passes 0 and 0.
     */
    internal fun formatSeconds(sec: Long): String {

        if (sec < 0) return requireContext().getString(R.string.format_time_m_s, 0, 0)

        val m = sec / 60
        val s = sec % 60

        return requireContext().getString(R.string.format_time_m_s, m, s)
    }
}
