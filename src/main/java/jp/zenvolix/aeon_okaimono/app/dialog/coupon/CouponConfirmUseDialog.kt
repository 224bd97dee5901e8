/*
 * Shows a confirmation dialog listing the chosen coupons as images, with coupons whose detail is
 * of the MOGIRI available type placed first. For each special coupon it also shows a count
 * stepper. Counts are kept in groupNumMap, and their upper limits in groupNumMaxMap, both keyed by
 * spcouponId. onCreateView builds the items and wires each stepper's buttons to change its count
 * and then call updateGroupNumViews, which redraws every stepper. Confirming posts the coupon list
 * and the counts through BusHolder and then dismisses the dialog. Cancelling only dismisses it.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.coupon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

/**
 * 利用確認ダイアログ.
 */
class CouponConfirmUseDialog : BaseDialogFragment() {
    companion object {
        const val ARG_COUPONS = "coupons"

        fun newInstance(coupons: ArrayList<Coupon>): CouponConfirmUseDialog {
            val args = Bundle().apply {
                putSerializable(ARG_COUPONS, coupons)
            }
            return CouponConfirmUseDialog().apply {
                arguments = args
            }
        }
    }

    //region member
    data class CouponConfirmUseResult(
        val coupons: List<Coupon>,
        val groupNumMap: Map<Int, Int>
    )

    private lateinit var coupons: List<Coupon>
    /**
     * Holds the chosen count for each special coupon, set to 1 whenever the view is built. The
     * result posts this same map instance.
     */
    private val groupNumMap = HashMap<Int, Int>()
    /**
     * Holds the upper limit for each count: groupNum capped at 9, or 1 when groupNum is null. For
     * example, groupNum 3 gives 3 and groupNum 12 gives 9.
     */
    private val groupNumMaxMap = HashMap<Int, Int>()
    /**
     * Has an entry only for special coupons whose groupNum is above 1. onDestroyView empties it,
     * so updateGroupNumViews never touches views from a destroyed layout.
     */
    private val groupNumViewMap =
        HashMap<Int, Triple<View, View, TextView>>()  // buttonMinus, buttonPlus, textGroupNum


    //endregion

    //region life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
        coupons = requireArguments().getSerializable(ARG_COUPONS) as ArrayList<Coupon>
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_coupon_confirm_use, container, false)

        val couponLayout: ViewGroup = view.findViewById(R.id.layout_coupon_image_container)

        // view構築
        // availableType が 5 のクーポンを先頭に並べる
        val primaryCoupons = ArrayList<Coupon>()
        val otherCoupons = ArrayList<Coupon>()
        // Coupons without couponDetail go into neither list. They get no item view and don't count
        // toward sortedCoupons.size, but they are still included in the posted result.
        coupons.forEach { coupon ->
            val detail = coupon.couponDetail ?: return@forEach
            if (detail.availableType == Coupon.CouponDetail.AvailableType.MOGIRI) {
                primaryCoupons.add(coupon)
            } else {
                otherCoupons.add(coupon)
            }
        }
        val sortedCoupons = ArrayList<Coupon>().apply {
            addAll(primaryCoupons)
            addAll(otherCoupons)
        }

        for (coupon in sortedCoupons) {
            val couponDetail = coupon.couponDetail ?: continue
            val itemView = inflater.inflate(
                R.layout.listitem_coupon_confirm_use,
                couponLayout,
                false
            )
            val imageView = itemView.findViewById<ImageView>(R.id.image)
            couponLayout.addView(itemView)

            Glide.with(requireContext()).load(couponDetail.image)
                .placeholder(R.drawable.placeholder_coupon)
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .override(Target.SIZE_ORIGINAL)
                .into(imageView)

            // 口数
            if (coupon.isSpecialCoupon()) {
                // Counts are keyed by spcouponId. A repeated id shares one entry, and the later
                // item's views replace the earlier ones in groupNumViewMap.
                val spcouponId = coupon.spcouponId!!
                groupNumMap[spcouponId] = 1
                groupNumMaxMap[spcouponId] = minOf(9, coupon.groupNum ?: 1)
                // The stepper is shown and wired only when groupNum exceeds 1. Otherwise the count
                // stays fixed at 1.
                if ((coupon.groupNum ?: 1) > 1) {
                    itemView.findViewById<View>(R.id.layout_group_num).visibility =
                        View.VISIBLE

                    itemView.findViewById<TextView>(R.id.text_group_num_all).text =
                        coupon.groupNum.toString()

                    val buttonMinus = itemView.findViewById<View>(R.id.button_minus)
                    val buttonPlus = itemView.findViewById<View>(R.id.button_plus)
                    val textGroupNum = itemView.findViewById<TextView>(R.id.text_group_num)
                    groupNumViewMap[spcouponId] = Triple(buttonMinus, buttonPlus, textGroupNum)
                    // The tag carries the id, so each listener finds its own map entry from the
                    // clicked view.
                    buttonMinus.tag = coupon.spcouponId
                    buttonPlus.tag = coupon.spcouponId

                    // Lowers the count only while it is above 1, then redraws all steppers. For
                    // example, going from 2 to 1 disables this button.
                    buttonMinus.setOnClickListener { v ->
                        val cpno = v.tag as Int
                        groupNumMap[cpno]!!.let { currentNum ->
                            if (currentNum > 1) {
                                groupNumMap[cpno] = groupNumMap[cpno]!! - 1
                                updateGroupNumViews()
                            }
                        }
                    }

                    // Raises the count only while it is below the limit. With a limit of 3, two
                    // presses from 1 reach 3, and the button is then disabled.
                    buttonPlus.setOnClickListener { v ->
                        val cpno = v.tag as Int
                        groupNumMap[cpno]!!.let { currentNum ->
                            if (currentNum < groupNumMaxMap[cpno]!!) {
                                groupNumMap[cpno] = groupNumMap[cpno]!! + 1
                                updateGroupNumViews()
                            }
                        }
                    }
                }
            } else {
                itemView.findViewById<View>(R.id.layout_group_num).visibility = View.GONE
            }
        }

        with(view) {
            val descTimeLimit = findViewById<View>(R.id.text_desc_time_limit)
            val descTimeLimitContains =
                findViewById<View>(R.id.text_desc_time_limit_contains)

            // Picks the time-limit note. If a MOGIRI coupon is present alongside other shown
            // coupons, the "contains" variant is used. If it is the only shown coupon, the plain
            // note is used. With no MOGIRI coupon, both notes are hidden.
            if (primaryCoupons.isNotEmpty()) {
                if (sortedCoupons.size > 1) {
                    descTimeLimit.visibility = View.GONE
                    descTimeLimitContains.visibility = View.VISIBLE

                } else {
                    descTimeLimit.visibility = View.VISIBLE
                    descTimeLimitContains.visibility = View.GONE
                }
            } else {
                descTimeLimit.visibility = View.GONE
                descTimeLimitContains.visibility = View.GONE
            }

            findViewById<View>(R.id.button_cancel).setOnClickListener {
                dismiss()
            }
            // Subscribers receive the whole coupon list, but counts only for special coupons,
            // keyed by spcouponId.
            findViewById<View>(R.id.button_use).setOnClickListener {
                val bus = BusHolder.get()
                bus.post(
                    CouponConfirmUseResult(
                        coupons,
                        groupNumMap
                    )
                )
                dismiss()
            }
        }

        // Initial sync: every count is 1, so buttonMinus starts disabled and buttonPlus is enabled
        // only when the max is above 1.
        updateGroupNumViews()

        return view
    }

    /**
     * Sets each registered stepper's text and button states from the current counts. Minus is
     * enabled above 1, and plus is enabled below the limit.
     */
    private fun updateGroupNumViews() {
        groupNumViewMap.keys.forEach { cpno ->
            groupNumViewMap[cpno]?.let { triple ->
                val buttonMinus = triple.first
                val buttonPlus = triple.second
                val textGroupNum = triple.third
                textGroupNum.text = groupNumMap[cpno].toString()
                buttonMinus.isEnabled = groupNumMap[cpno]!! > 1
                buttonPlus.isEnabled = groupNumMap[cpno]!! < groupNumMaxMap[cpno]!!
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        groupNumViewMap.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Returns early when there is no dialog. Otherwise it stretches the dialog window to fill
        // its parent in both directions.
        val dialog = dialog ?: return
        dialog.window?.let { w ->
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }
    //endregion
}
