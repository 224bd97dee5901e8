/*
 * Shows the coupons the user may present at the register, limited to the IDs passed to
 * newInstance, with a live countdown to each coupon's expiry. On each resume the fragment
 * registers on the Otto bus, maximises brightness, blocks screenshots and reloads: loadCoupons
 * fetches stock on an IO coroutine, filters it and hands the list to CouponListAdapter on the main
 * thread. A row's use button posts BreakCouponAction; the fragment opens a confirmation dialog,
 * and its CouponConfirmBreakResult event sends the break request and marks that row expired. All
 * row countdowns run on the adapter's single Handler, cleared per row in onViewRecycled and all at
 * once in onDestroyView.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.squareup.otto.Subscribe

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.zenvolix.aeon_okaimono.CustomListenerDiscard
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.CouponConfirmBreakDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.RepeatAnimatorListener
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.CouponBreakRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//
// クーポン画面
//
class CouponScanFragment : BaseFragment() {

    companion object {
        const val ARG_COUPON_IDS = "couponIds"

        /**
         * Passing null stores no key, so onCreate adds nothing and the ID set stays empty;
         * loadCoupons then skips every coupon, since no key is found in an empty set.
         */
        fun newInstance(
            // このアプリ内で使用してよいクーポンID。
            // これ以外のクーポンは表示しない
            couponIds: List<String>? = null,
        ) = CouponScanFragment().apply {
            arguments = Bundle().apply {
                if (couponIds != null) {
                    putStringArrayList(
                        ARG_COUPON_IDS,
                        ArrayList(couponIds)
                    )
                }
            }
        }
    }

    override fun getActiveNavigation(): MainActivity.NavigationItem
        = MainActivity.NavigationItem.COUPON
    override fun getTransitionStyle(): TransitionStyle
        = TransitionStyle.SLIDE_UP

    private val scope = createCoroutineScope(Dispatchers.IO)
    /**
     * Filled once in onCreate and read by loadCoupons, which compares each coupon's getKey()
     * against it.
     */
    private val usingCouponIdSet = HashSet<String>()

    private val viewModel: CouponViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // このアプリ内で使用してよいクーポンID。表示するクーポンを絞る
        requireArguments().getStringArrayList(ARG_COUPON_IDS)?.also { ids ->
            usingCouponIdSet.addAll(ids)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(
            R.layout.fragment_coupon_scan,
            container, false
        )

        with(root.findViewById<RecyclerView>(R.id.recyclerview)) {
            adapter = CouponListAdapter(requireContext()).also {
                this@CouponScanFragment.adapter = it
            }
            layoutManager = LinearLayoutManager(context)
        }


        // アプリ内メッセージを出さない
        BrazeInAppMessageManager.getInstance()
            .setCustomInAppMessageManagerListener(CustomListenerDiscard())


        root.findViewById<View>(R.id.button_close).setOnClickListener {
            // 画面を閉じる
            parentFragmentManager.popBackStack()
        }

        root.findViewById<View>(R.id.button_brightness).setOnClickListener {
            toggleScreenBrightness()
        }

        return root
    }

    /**
     * Registration comes before loadCoupons, and since this runs on every resume, returning to the
     * screen refetches the list; the brightness and screenshot changes are undone in onPause.
     */
    override fun onResume() {
        super.onResume()

        BusHolder.get().register(this)

        // 画面の明るさを全開にする
        setScreenBrightness(true)
        // スクリーンショット抑止
        setScreenshotEnabled(false)

        loadCoupons()
    }

    override fun onPause() {
        super.onPause()

        // While paused the fragment isn't subscribed, so row taps and dialog results posted on the
        // bus in that time never reach the handlers below.
        BusHolder.get().unregister(this)

        // 画面の明るさをデフォルトに戻す
        setScreenBrightness(false)
        // スクリーンショット抑止解除
        setScreenshotEnabled(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The rows' countdowns stop with the view; the rows of a new view post their own.
        adapter.handler.removeCallbacksAndMessages(null)
    }

    /**
     * Assigned in onCreateView; onDestroyView and the coroutines read it, so they rely on the view
     * having been created.
     */
    internal lateinit var adapter: CouponListAdapter

    /**
     * The whole fetch runs on the IO scope; only the loading layer and the adapter update switch
     * to Main, because they touch views.
     */
    private fun loadCoupons() {
        scope.launch {

            // インジケータを表示
            withContext(Dispatchers.Main) {
                showLoadingLayer()
            }

            val api = WebAPIClient.get(requireContext())
            val res = api.couponStocks()
            api.refreshAccessToken()

            // キャッシュ無効化
            viewModel.invalidateCoupons()

            // 使用可能なクーポンのみを抽出
            val coupons = ArrayList<Coupon>()
            // A coupon is kept only if it is unexpired, has useFlg 1 and its key is in
            // usingCouponIdSet; for example an unexpired coupon with useFlg 0 is dropped. A null
            // coupon list from the response yields an empty adapter.
            for (coupon in res.coupons.orEmpty()) {
                if (coupon.isExpired) {
                    // 失効済
                    continue
                }
                if (coupon.useFlg != 1) {
                    // useFlg が 1 以外は対象外
                    continue
                }
                if (coupon.getKey() !in usingCouponIdSet) {
                    // 絞り込まれたクーポンのみ表示する
                    continue
                }

                coupons.add(coupon)
            }


            // インジケータを隠す
            withContext(Dispatchers.Main) {
                // The adapter's setter calls notifyDataSetChanged, so this assignment has to
                // happen on the main thread.
                adapter.coupons = coupons
                hideLoadingLayer()
            }
        }
    }

    /**
     * Triggered by a row's use button; the dialog gets the coupon and its bound position, which
     * come back in CouponConfirmBreakResult for the handler below.
     */
    @Subscribe
    fun onBreakCouponAction(action: BreakCouponAction) {
        // ショートカットクーポン使用確認ダイアログ
        CouponConfirmBreakDialog.newInstance(
            coupon = action.coupon,
            position = action.position
        ).show(parentFragmentManager, CouponConfirmBreakDialog::class.simpleName)
    }

    @Subscribe
    fun onEnterCouponConfirmBreakDialog(
        result: CouponConfirmBreakDialog.CouponConfirmBreakResult,
    ) {
        // The context is captured here so the coroutine uses the one present when the result
        // arrived.
        val context = context ?: return// ページを離れている場合には処理を行わない

        scope.launch {
            val api = WebAPIClient.get(context)
            val request = CouponBreakRequest()
            // Exactly one ID field of the request is set: spcoupon_id for a special coupon,
            // coupon_id otherwise.
            if (result.coupon.isSpecialCoupon()) {
                // 特別クーポン
                request.spcoupon_id = result.coupon.spcouponId
            } else {
                // 通常クーポン
                request.coupon_id = result.coupon.couponId
            }
            api.couponBreak(request)

            withContext(Dispatchers.Main) {
                // Runs after couponBreak returns, without inspecting its result; a position no
                // longer in the list is ignored by setCouponExpired.
                adapter.setCouponExpired(result.position)
            }
        }
    }

    /**
     * Bus event from a row's use button to the fragment, carrying the coupon and the adapter
     * position at bind time.
     */
    data class BreakCouponAction(
        val coupon: Coupon,
        val position: Int,
    )

    /**
     * Binds each coupon to a row with its image, barcode, countdown and, for shortcut coupons, a
     * use button; countdowns are Runnables on one shared Handler.
     */
    class CouponListAdapter(
        val context: Context,
    ) : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        /**
         * Created with the looper of the thread that builds the adapter, which is the main thread
         * in onCreateView, so every countdown updates views on the main thread.
         */
        internal val handler = Handler()
        val useDateFormat = SimpleDateFormat(
            context.getString(R.string.format_coupon_use_date),
            Locale.JAPAN
        )
        /**
         * Computed once per adapter: the day of month followed by the last digit of the next day,
         * padded with 0 for single-digit days. Day 5 gives "506", day 9 gives "900", day 23 gives
         * "234", day 31 gives "312".
         */
        private val useNumber = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            .let { day ->
                val next = (day + 1) % 10
                if (day > 9) {
                    "$day$next"
                } else {
                    "${day}0$next"
                }
            }


        var coupons: List<Coupon> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            return coupons.size
        }

        /**
         * Returns null for a position at or past the end, so a stale position from a bus event is
         * ignored.
         */
        private fun getItem(position: Int): Coupon? {
            if (coupons.size <= position) {
                return null
            }
            return coupons[position]
        }

        /**
         * Stamps the coupon's expiry with the current time and rebinds every row, so that row's
         * countdown reaches zero and the next bind reflects the new expiry.
         */
        fun setCouponExpired(position: Int) {
            getItem(position)?.apply {
                expiredDatetime = Date() // 現在日時
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.listitem_coupon_scan, parent, false)
            return ViewHolder(view)
        }

        /**
         * Without an item or a couponDetail the holder is left showing whatever it was last bound
         * to.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position) ?: return
            val detail = item.couponDetail ?: return

            // SIZE_ORIGINAL loads the image at its full size, fading in over 100 ms from the
            // placeholder.
            Glide.with(holder.imageCoupon)
                .load(detail.image)
                .placeholder(R.drawable.placeholder_coupon)
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .override(Target.SIZE_ORIGINAL)
                .into(holder.imageCoupon)

            Glide.with(holder.imageCouponBarcode)
                .load(detail.codeImage)
                .into(holder.imageCouponBarcode)

            holder.textUseDate.text = useDateFormat.format(item.useDatetime)

            if (item.isExpired) {
                holder.imageCouponBarcode.visibility = View.GONE
                holder.imageCouponUsed.visibility = View.VISIBLE
                // Expired rows start no countdown or blink animation; the remaining time is shown
                // as zero seconds.
                holder.textRemainingTime.text = formatSeconds(0L)
            } else {
                holder.imageCouponBarcode.visibility = View.VISIBLE
                holder.imageCouponUsed.visibility = View.GONE

                // 期限のカウント間隔
                holder.runnable = object : Runnable {
                    override fun run() {
                        // Whole seconds until expiry, truncated toward zero; a null expiry gives
                        // 0. With the expiry 90,500 ms ahead, sec is 90 and shows as 1 minute 30
                        // seconds. Just past the expiry, sec stays 0 until a full second has gone
                        // by, then turns negative.
                        val sec: Long = ((item.expiredDatetime?.time
                            ?: System.currentTimeMillis()) - System.currentTimeMillis()) / 1000

                        holder.textRemainingTime.text = formatSeconds(sec)

                        // Once negative the loop stops and all rows rebind, so this row can redraw
                        // as expired; otherwise it repeats every 300 ms.
                        if (sec < 0L) {
                            handler.removeCallbacks(this)
                            notifyDataSetChanged()
                        } else {
                            handler.postDelayed(this, 300)
                        }
                    }
                }
                // The first tick runs as soon as the Handler gets to it, not after 300 ms.
                handler.post(holder.runnable!!)

                // 期限アイコンの点滅
                holder.animator = AnimatorInflater.loadAnimator(context, R.animator.blink).apply {
                    setTarget(holder.imageCouponExpires)
                    addListener(RepeatAnimatorListener())
                    // Delays the first blink to the next whole second: with currentTimeMillis
                    // ending in 250 ms, the delay is 750 ms.
                    startDelay = 1000 - System.currentTimeMillis() % 1000
                    start()
                }
            }

            // クーポン使用ボタン
            when (detail.availableType) {
                // Only this availability type gets a use button; the click posts the position
                // bound here, which setCouponExpired later uses.
                Coupon.CouponDetail.AvailableType.MOGIRI -> {
                    // ショートカットクーポン
                    holder.buttonBreakCoupon.setOnClickListener {
                        // クーポン使用ボタン
                        BusHolder.get().post(BreakCouponAction(item, position))
                    }
                    // An expired shortcut coupon shows the disabled button instead of the active
                    // one.
                    if (item.isExpired) {
                        holder.buttonBreakCoupon.visibility = View.GONE
                        holder.buttonBreakCouponDisabled.visibility = View.VISIBLE
                    } else {
                        holder.buttonBreakCoupon.visibility = View.VISIBLE
                        holder.buttonBreakCouponDisabled.visibility = View.GONE
                    }
                }

                else -> {
                    // 他種類 ショートカットクーポン以外は使用ボタンは非表示
                    holder.buttonBreakCoupon.visibility = View.GONE
                    // Both buttons are hidden, so other coupon types have no use action on this
                    // screen.
                    holder.buttonBreakCouponDisabled.visibility = View.GONE
                }
            }

            // Every row shows the same number, fixed when the adapter was created.
            holder.textUseNumber.text = useNumber

            // 利用条件
            holder.availableOnDay.visibility = View.GONE
            holder.availableOneTime.visibility = View.GONE
            holder.availableExpiredDay.visibility = View.GONE
            // All four usage-condition labels are hidden for every coupon, whatever its data.
            holder.availableAfter.visibility = View.GONE

        }

        /**
         * Stops the per-row work before the holder is reused: clears both Glide loads, removes the
         * countdown from the shared Handler, and cancels and detaches the animator so it doesn't
         * keep blinking another row's icon.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)

            // Release Image
            Glide.with(holder.imageCoupon).clear(holder.imageCoupon)
            Glide.with(holder.imageCouponBarcode).clear(holder.imageCouponBarcode)

            // Stop Runnable
            if (holder.runnable != null) {
                handler.removeCallbacks(holder.runnable!!)
            }
            // Stop Animator
            if (holder.animator != null) {
                holder.animator?.cancel()
                holder.animator?.setTarget(null)
                holder.animator = null
            }
        }

        /**
         * Negative input shows as zero seconds; otherwise only the two largest non-zero units are
         * shown. For 93,784 s: s = 4, m = 3, h = 2, d = 1, so the day/hour format gets 1 and 2.
         */
        fun formatSeconds(sec: Long): String {
            if (sec < 0) {
                return context.getString(R.string.format_time_s, 0)
            }

            val s = sec % 60
            val m = sec / 60 % 60
            val h = sec / 60 / 60 % 24
            val d = sec / 60 / 60 / 24

            return when {
                d > 0 -> context.getString(R.string.format_time_dh, d, h)
                h > 0 -> context.getString(R.string.format_time_hm, h, m)
                m > 0 -> context.getString(R.string.format_time_ms, m, s)
                else -> context.getString(R.string.format_time_s, s)
            }
        }
    }

    /**
     * Holds the row's views plus the Runnable and Animator started at bind time, so onViewRecycled
     * can stop them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageCoupon: ImageView = itemView.findViewById(R.id.image_coupon)
        val imageCouponBarcode: ImageView = itemView.findViewById(R.id.image_coupon_barcode)
        val imageCouponUsed: View = itemView.findViewById(R.id.image_coupon_used)
        val imageCouponExpires: ImageView = itemView.findViewById(R.id.image_coupon_expires)

        val textUseDate: TextView = itemView.findViewById(R.id.text_use_date)
        val textRemainingTime: TextView = itemView.findViewById(R.id.text_remaining_time)
        val textUseNumber: TextView = itemView.findViewById(R.id.text_use_number)
        val buttonBreakCoupon: View = itemView.findViewById(R.id.button_break_coupon)
        val buttonBreakCouponDisabled: View =
            itemView.findViewById(R.id.button_break_coupon_disabled)

        // 利用制限
        val availableOnDay: View = itemView.findViewById(R.id.text_available_on_day)
        val availableOneTime: View = itemView.findViewById(R.id.text_available_one_time)
        val availableExpiredDay: View = itemView.findViewById(R.id.text_available_expired_day)
        val availableAfter: TextView = itemView.findViewById(R.id.text_available_after)

        /**
         * Set only when a non-expired coupon is bound; it is not reset to null on recycling.
         */
        var runnable: Runnable? = null
        var animator: Animator? = null
    }
}
