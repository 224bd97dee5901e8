/*
 * Shows the details of one Beacon: its HTML or external page in a WebView, plus an optional coupon
 * panel whose buttons follow the coupon's state, and fetches that coupon when the user taps the
 * get button. The Beacon arrives as a Serializable argument from newInstance and is read in
 * onCreateView; onResume then loads the WebView and refreshes the buttons. Network calls run on an
 * IO coroutine scope and switch to Dispatchers.Main for every view change. Navigation and the
 * drawer are not handled here; each is posted to the shared event bus as an action object.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.activityViewModels
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.CouponDeliveryRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BeaconContentsFragment : WebViewBaseFragment() {

    /**
     * Coroutines start on the IO dispatcher, so every block below that touches views or dialogs
     * wraps that work in withContext(Dispatchers.Main).
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun getAnalyticsEventName(): String {
        return "appbeaconfragments"
    }

    /**
     * Scoped to the hosting activity, so this CouponViewModel instance is the one shared with
     * other fragments in the same activity.
     */
    protected val viewModel: CouponViewModel by activityViewModels()

    /**
     * Mutable state: toGotCoupon changes couponGetFlg on this object, and updateButton reads it
     * afterwards.
     */
    lateinit var beacon: Beacon

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_beacon_contents, container, false)

        // A beacon that is already set is kept when the view is rebuilt, so a couponGetFlg changed
        // in memory is not replaced by the original copy stored in the arguments.
        if (!this::beacon.isInitialized) {
            // Needs the arguments from newInstance; if arguments is null, the !! throws.
            beacon = arguments!!.getSerializable(ARG_BEACON_CONTENTS) as Beacon
        }

        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        view.findViewById<View>(R.id.button_news).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(
                NewsFragment()
            ))
        }

        view.findViewById<View>(R.id.button_stamp).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(
                StampListFragment.newInstance()
            ))
        }

        view.findViewById<View>(R.id.button_get_coupon).setOnClickListener {
            toGotCoupon(beacon)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Both run again on every resume, so the page reloads and the buttons reflect the current
        // beacon each time the fragment comes back.
        showWebView()
        updateButton()
    }

    private fun showWebView() {
        scope.launch {
            // If the view is already gone when the coroutine runs, nothing is loaded.
            view?.let {
                withContext(Dispatchers.Main) {
                    val webView = it.findViewById<WebView>(R.id.webview)
                    val progressBar = it.findViewById<ProgressBar>(R.id.progress)

                    setupWebView(webView, progressBar)

                    // There are three outcomes: inline HTML when showWebView() holds and content
                    // exists, the entry URL for an external site, and otherwise a hidden WebView.
                    // An external-site beacon with no URL is also hidden.
                    if (beacon.showWebView() && beacon.webviewContents != null) {
                        // A null base URL with inline data loads the HTML with no origin for
                        // relative links.
                        webView.loadDataWithBaseURL(
                            null,
                            beacon.webviewContents!!,
                            "text/html",
                            "utf-8",
                            null
                        )
                    } else if (beacon.showExternalSite()) {
                        if (beacon.entrySiteUrl != null) {
                            webView.loadUrl(beacon.entrySiteUrl!!)
                        } else {
                            webView.visibility = WebView.GONE
                        }
                    } else {
                        webView.visibility = WebView.GONE
                    }
                }
            }
        }
    }

    /**
     * The flow is: show the progress dialog, request delivery, mark the beacon as got and refresh
     * the buttons, wait 2.5 s, then go to the coupon screen or show the expiry alert.
     */
    private fun toGotCoupon(beacon: Beacon) {
        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }
            val request = CouponDeliveryRequest()
            // This runs before the try block, so a null spcouponId is not handled by the catch
            // clauses below.
            request.spcoupon_id = beacon.spcouponId!!
            request.mem_news_id = beacon.memNewsId

            var exceptionFlg = false
            try {
                val apiClient = WebAPIClient.get(requireContext())

                // The access token is refreshed only for beacons that carry a coupon, and always
                // before the delivery call.
                if (beacon.withCoupon()) {
                    apiClient.refreshAccessToken()
                }

                apiClient.couponDelivery(request)

                // Reached only when couponDelivery returned without throwing.
                viewModel.invalidateCoupons()

                // クーポン配信成功
                if (beacon.couponGetFlg == 0) {
                    // With the flag set to 1, the updateButton call that follows reads the updated
                    // state from this same beacon object.
                    beacon.couponGetFlg = 1
                }
                updateButton()
            } catch (e: APIException) {
                // Codes 4404 and 7014 take the expired-coupon path, which still waits and then
                // shows the alert. Any other API error, and any other exception, only closes the
                // dialog and returns with no message or navigation.
                if (e.code == 4404 || e.code == 7014) {
                    exceptionFlg = true
                } else {
                    withContext(Dispatchers.Main) {
                        dismissProgressDialog()
                    }
                    return@launch
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    dismissProgressDialog()
                }
                return@launch
            }

            // The delay suspends the coroutine rather than blocking the main thread, so the dialog
            // stays visible and animated for the 2.5 s.
            withContext(Dispatchers.Main) {
                // 2.5秒待ってから結果に応じて遷移する
                kotlinx.coroutines.delay(2500L)
                dismissProgressDialog()

                if (!exceptionFlg) {
                    // On success, the coupon list opens with category ALL and this beacon's coupon
                    // id.
                    BusHolder.get()
                        .post(
                            ReplaceFragmentAction(
                                CouponFragment.newInstance(Coupon.Category.ALL, beacon.spcouponId),
                                false
                            )
                        )
                } else {
                    // クーポン有効期限外
                    AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setMessage("有効期限が過ぎています")
                        .setPositiveButton(R.string.button_later) { _, _ ->
                            BusHolder.get()
                                .post(ReplaceFragmentAction(HomeFragment(), false))
                        }
                        .show()
                }
            }
        }
    }

    companion object {
        /**
         * The Bundle key for the serialized Beacon, read back in onCreateView.
         */
        const val ARG_BEACON_CONTENTS = "beaconContents"
        /**
         * The Beacon is stored as Serializable in the arguments, so the fragment can restore it
         * when the system recreates it.
         */
        fun newInstance(beaconContents: Beacon): BeaconContentsFragment {
            val fragment = BeaconContentsFragment()
            val args = Bundle()
            args.putSerializable(ARG_BEACON_CONTENTS, beaconContents)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * When the beacon has a coupon, the attached panel is shown and one of three buttons is picked
     * from useType and checkCouponState(). For example, an ONLY_ONCE coupon in GOT_USED shows only
     * the used button. A state or useType matching no branch leaves the buttons as they were.
     */
    fun updateButton() {
        scope.launch {
            withContext(Dispatchers.Main) {
                view?.let { view ->
                    if (beacon.withCoupon()) {
                        view.findViewById<View>(R.id.layout_attached_coupon).visibility =
                            View.VISIBLE
                        // For MANY_TIMES, GOT_USED shows the got button rather than the used one,
                        // so a coupon that can be used again still appears as got.
                        if (beacon.useType == Beacon.UseType.MANY_TIMES) {
                            if (beacon.checkCouponState() == Beacon.CouponState.NOT_GET_NOT_USE) {
                                view.findViewById<View>(R.id.button_get_coupon).visibility =
                                    View.VISIBLE
                                view.findViewById<View>(R.id.button_got_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_used_coupon).visibility =
                                    View.GONE
                            } else if (beacon.checkCouponState() == Beacon.CouponState.GOT_NOT_USE) {
                                view.findViewById<View>(R.id.button_get_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_got_coupon).visibility =
                                    View.VISIBLE
                                view.findViewById<View>(R.id.button_used_coupon).visibility =
                                    View.GONE
                            } else if (beacon.checkCouponState() == Beacon.CouponState.GOT_USED) {
                                view.findViewById<View>(R.id.button_get_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_got_coupon).visibility =
                                    View.VISIBLE
                                view.findViewById<View>(R.id.button_used_coupon).visibility =
                                    View.GONE
                            }
                        } else if (beacon.useType == Beacon.UseType.ONLY_ONCE) {
                            // For ONLY_ONCE, GOT_USED is the only case in this method that shows
                            // button_used_coupon.
                            if (beacon.checkCouponState() == Beacon.CouponState.NOT_GET_NOT_USE) {
                                view.findViewById<View>(R.id.button_get_coupon).visibility =
                                    View.VISIBLE
                                view.findViewById<View>(R.id.button_got_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_used_coupon).visibility =
                                    View.GONE
                            } else if (beacon.checkCouponState() == Beacon.CouponState.GOT_NOT_USE) {
                                view.findViewById<View>(R.id.button_get_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_got_coupon).visibility =
                                    View.VISIBLE
                                view.findViewById<View>(R.id.button_used_coupon).visibility =
                                    View.GONE
                            } else if (beacon.checkCouponState() == Beacon.CouponState.GOT_USED) {
                                view.findViewById<View>(R.id.button_get_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_got_coupon).visibility =
                                    View.GONE
                                view.findViewById<View>(R.id.button_used_coupon).visibility =
                                    View.VISIBLE
                            }
                        }
                    } else {
                        // A beacon without a coupon hides the whole panel, and the three buttons
                        // are left unchanged.
                        view.findViewById<View>(R.id.layout_attached_coupon).visibility = View.GONE
                    }
                }
            }
        }
    }

}
