/*
 * Shows a screen for claiming one coupon, identified by an int id passed in the fragment
 * arguments. Each time the screen resumes, it fetches the coupon's acquisition status from the web
 * API on an IO coroutine and switches between a get button and a got button. Pressing get
 * refreshes the access token and requests delivery. It then invalidates coupons in the shared view
 * model and, after a pause, replaces this screen with the coupon's own screen. Navigation and
 * drawer actions go out as events on the app-wide bus, and failures are reported in alert dialogs.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.NewsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.CouponDeliveryRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponGetStatusRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import jp.zenvolix.aeon_okaimono.webapi.result.CouponGetStatusResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CouponGetFragment : BaseFragment() {
    /**
     * Read from the arguments in onCreateView, and both network calls dereference it, so they can
     * only run after the view is created.
     */
    private var spcouponId: Int? = null
    /**
     * Both API calls start coroutines on the IO dispatcher, and every UI step hops to Main with
     * withContext.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)
    /**
     * Last known acquisition status. It starts as ACQUIRED until getCouponStatus replaces it with
     * the server value, and toGotCoupon only ever moves it from UNACQUIRED to ACQUIRED.
     */
    var status: Int = Coupon.CouponDetail.AcquisitionStatus.ACQUIRED
    /**
     * Scoped to the host activity, so invalidating coupons here affects the same view model
     * instance other fragments of that activity obtain.
     */
    private val viewModel: CouponViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_coupon_get, container, false)
        val args = requireArguments()
        // Bundle.getInt yields 0 when the key is absent, so the fragment should be built with
        // newInstance to carry a real id.
        spcouponId = args.getInt(ARG_SPCOUPON_ID)
        view.findViewById<View>(R.id.button_menu)
            .setOnClickListener { BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN) }
        view.findViewById<View>(R.id.button_news).setOnClickListener {
            BusHolder.get().post(
                ReplaceFragmentAction(NewsFragment())
            )
        }
        view.findViewById<View>(R.id.button_stamp).setOnClickListener {
            BusHolder.get().post(
                ReplaceFragmentAction(
                    StampListFragment.newInstance()
                )
            )
        }
        // Uses the id captured at creation. The status is not checked here, because updateButton
        // hides this button once the coupon is acquired.
        view.findViewById<View>(R.id.button_get_coupon).setOnClickListener { toGotCoupon(spcouponId!!) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The fragment is registered on the bus only between onResume and onPause, so it receives
        // no bus events while paused.
        BusHolder.get().register(this)
        // Status is fetched again on every resume, so coming back to this screen shows the
        // server's current state rather than a cached one.
        getCouponStatus()
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }

    private fun getCouponStatus() {
        val request = CouponGetStatusRequest()
        request.spcoupon_id = spcouponId!!
        val client = WebAPIClient[requireContext()]
        scope.launch {
            // The progress dialog appears before the request and is dismissed on every exit path
            // below, each time on the main thread.
            withContext(Dispatchers.Main) { showProgressDialog() }
            val couponGetStatusResult: CouponGetStatusResult?
            try {
                couponGetStatusResult = client.couponGetStatus(request)
            } catch (e: APIException) {
                // 4404: the coupon has expired
                if (e.code != null && e.code == 4404) {
                    withContext(Dispatchers.Main) {
                        // Not cancelable: the only way out is OK, which sends the user home, since
                        // the buttons cannot be set without a status.
                        AlertDialog.Builder(context).setCancelable(false)
                            .setMessage("クーポンの有効期限が切れています。")
                            .setPositiveButton(R.string.button_ok) { _, _ ->
                                    BusHolder.get().post(ReplaceFragmentAction(HomeFragment(),false))
                                }.show()
                        dismissProgressDialog()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        AlertDialog.Builder(context).setCancelable(false)
                            .setMessage("通信エラーが発生しました。")
                            .setPositiveButton(R.string.button_ok) { _, _ ->
                                BusHolder.get().post(ReplaceFragmentAction(HomeFragment(),false))
                            }
                            .show()
                        dismissProgressDialog()
                    }
                }
                // Returning here leaves both the status field and the buttons untouched.
                return@launch
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(context).setCancelable(false)
                        .setMessage("通信エラーが発生しました。")
                        .setPositiveButton(R.string.button_ok) { _, _ ->
                            BusHolder.get().post(ReplaceFragmentAction(HomeFragment(),false))
                        }
                        .show()
                    dismissProgressDialog()
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                // Stored so that toGotCoupon can tell whether a successful delivery changes the
                // status.
                status = couponGetStatusResult.status
                updateButton(couponGetStatusResult.status)
            }
        }
    }

    private fun updateButton(status: Int) {
        // The view may already be destroyed when a result arrives, in which case nothing is
        // updated.
        val v = view ?: return
        val buttonGet = v.findViewById<View>(R.id.button_get_coupon)
        val buttonGot = v.findViewById<View>(R.id.button_got_coupon)
        // A status other than these two leaves both buttons as the layout or an earlier call set
        // them.
        when (status) {
            Coupon.CouponDetail.AcquisitionStatus.UNACQUIRED -> {
                buttonGet.visibility = View.VISIBLE
                buttonGot.visibility = View.GONE
            }
            Coupon.CouponDetail.AcquisitionStatus.ACQUIRED -> {
                buttonGet.visibility = View.GONE
                buttonGot.visibility = View.VISIBLE
            }
        }
    }

    private fun toGotCoupon(spcouponId: Int) {
        val request = CouponDeliveryRequest()
        request.spcoupon_id = spcouponId
        val client = WebAPIClient[requireContext()]
        scope.launch {
            withContext(Dispatchers.Main) { showProgressDialog() }
            try {
                // The token is refreshed first. If either call throws, the status is not changed
                // and coupons are not invalidated.
                client.refreshAccessToken()
                client.couponDelivery(request)
                // A delivered coupon is got: 0 becomes 1, so the got button shows.
                if (status == Coupon.CouponDetail.AcquisitionStatus.UNACQUIRED)
                    status = Coupon.CouponDetail.AcquisitionStatus.ACQUIRED
                // Runs only after delivery succeeded, so the shared coupon data is invalidated
                // only when a coupon was actually delivered.
                viewModel.invalidateCoupons()
            } catch (e: APIException) {
                // 4404: the coupon has expired
                if (e.code != null && e.code == 4404) {
                    withContext(Dispatchers.Main) {
                        AlertDialog.Builder(context).setCancelable(false)
                            .setMessage("クーポンの有効期限が切れています。")
                            .setPositiveButton(R.string.button_ok) { _, _ ->
                                BusHolder.get().post(ReplaceFragmentAction(HomeFragment(),false))
                            }
                            .show()
                        dismissProgressDialog()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // Unlike the status fetch, this dialog is cancelable and OK does nothing,
                        // leaving the user on this screen where get can be pressed again.
                        AlertDialog.Builder(context)
                            .setMessage("通信エラーが発生しました。")
                            .setPositiveButton(R.string.button_ok, null)
                            .show()
                        dismissProgressDialog()
                    }
                }
                return@launch
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(context)
                        .setMessage("通信エラーが発生しました。")
                        .setPositiveButton(R.string.button_ok, null).show()
                    dismissProgressDialog()
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                // delay suspends rather than blocks the main thread, so the progress dialog stays
                // up for 2.5 s before the button flips and the screen is replaced.
                delay(2500)
                dismissProgressDialog()
                updateButton(status)
                // Opens the coupon screen with the same id that was just delivered, passing false
                // as the second argument, as the error paths do.
                BusHolder.get().post(
                    ReplaceFragmentAction(
                        CouponFragment.newInstance(
                            couponId = spcouponId
                        ), false
                    )
                )
            }
        }
    }

    companion object {
        const val ARG_SPCOUPON_ID = "spCouponId"
        /**
         * Stores the id in a new arguments Bundle. For example, newInstance(12) puts 12 under
         * ARG_SPCOUPON_ID, and onCreateView reads it back into spcouponId.
         */
        fun newInstance(spcouponId: Int): CouponGetFragment {
            val fragment = CouponGetFragment()
            val args = Bundle()
            args.putInt(ARG_SPCOUPON_ID, spcouponId)
            fragment.arguments = args
            return fragment
        }
    }
}
