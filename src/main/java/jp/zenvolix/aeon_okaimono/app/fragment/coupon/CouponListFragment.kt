/*
 * Shows a scrolling list of coupons, either the favourites or a single category, taken from the
 * enclosing CouponListParentFragment each time the fragment starts or resumes. After each refresh
 * it shows or hides the empty placeholder and scrolls to the parent's pending active coupon, if
 * that coupon is in this list. Row taps and favourite toggles are posted as events on the shared
 * bus, so this class registers with the bus in onResume and unregisters in onPause. The adapter
 * records every coupon id it binds, and onPause joins those ids into one Braze property when the
 * parent is a CouponFragment.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braze.Braze
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import java.text.SimpleDateFormat
import java.util.Locale
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

/**
 * Instances must be built through newInstance, because the lifecycle methods call
 * requireArguments, which throws when no arguments are set.
 */
class CouponListFragment : BaseFragment() {
    /**
     * Set in onAttach and replaced in onCreateView; every later lifecycle step reads it.
     */
    private lateinit var adapter: CouponListAdapter
    /**
     * Stays null until onCreateView runs, so updateDataSet skips scrolling when it is called
     * before a view exists.
     */
    private var layoutManager: LinearLayoutManager? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        adapter = CouponListAdapter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_coupon_list, container, false)
        // A new adapter for each inflated view means dispCouponIds starts empty for each new view.
        adapter = CouponListAdapter(requireContext())
        val recyclerview = v.findViewById<RecyclerView>(R.id.recyclerview)
        layoutManager = LinearLayoutManager(context)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        //Braze カスタムイベント
        Braze.getInstance(requireContext()).logCustomEvent("クーポン画面遷移")

        //Braze カスタムListener
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter list is still empty here, so a favourites list shows its placeholder until
        // onStart loads data.
        updateEmptyView()
    }

    override fun onStart() {
        super.onStart()
        // The parent must be a CouponListParentFragment, otherwise this cast throws.
        updateDataSet(parentFragment as CouponListParentFragment)
        updateEmptyView()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so bus events reach this fragment only while it
        // is resumed.
        BusHolder.get().register(this)
        // Reloads on resume so that changes the parent made while this fragment was paused are
        // shown, and a pending active coupon gets another chance to scroll.
        updateDataSet(parentFragment as CouponListParentFragment)
        updateEmptyView()
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
        if(parentFragment is CouponFragment){
            // 表示したクーポンIDを "|" 区切りで連結
            var couponIds = "";
            // For example, ids [12, null, 7] build "12|null|7|", because a null id prints as the
            // text null in the template, and trimming then gives "12|null|7".
            for (couponId in adapter.dispCouponIds) {
                couponIds += "$couponId|"
            }
            if (couponIds != "") {
                // trimEnd removes every trailing '|', which here is just the one appended after
                // the last id.
                couponIds = couponIds.trimEnd('|');
            }

            // dispCouponIds is not cleared here, so each pause logs every id bound by this adapter
            // so far, including ids logged at earlier pauses.
            val brazeProperties = BrazeProperties()
            brazeProperties.addProperty("クーポンIDS", couponIds)
            Braze.getInstance(requireContext()).logCustomEvent("クーポン一覧閲覧",brazeProperties)
        }
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, so a non-favourite instance created with a
     * null category asks the parent for category 0.
     */
    fun updateDataSet(parentFragment: CouponListParentFragment) {
        if (requireArguments().getBoolean(ARG_IS_FAVORITE)) {
            adapter.coupons = parentFragment.favoriteCoupons
        } else {
            val category = requireArguments().getInt(ARG_CATEGORY)
            adapter.coupons = parentFragment.getCategoryCoupons(category)
        }
        // The whole list is replaced, so every visible row is rebound.
        adapter.notifyDataSetChanged()
        updateEmptyView()
        // The active id is consumed only when it is found in this list; if it is not found, the id
        // stays pending for the next refresh.
        layoutManager?.apply {
            val id = parentFragment.getActiveCouponId()
            if (id != null) {
                val position = adapter.getPositionById(id)
                if (position != -1) {
                    scrollToPosition(position)
                    parentFragment.consumeActiveCouponId()
                }
            }
        }
    }

    /**
     * Returns without effect when there is no view yet. Only a favourites list shows the
     * placeholder when it is empty; category lists always keep it hidden.
     */
    private fun updateEmptyView() {
        val isFavorite = requireArguments().getBoolean(ARG_IS_FAVORITE)
        val empty = view?.findViewById<View>(R.id.layout_favorite_empty) ?: return

        if (adapter.coupons.isEmpty()) { // データがない
            if (isFavorite) {
                empty.visibility = View.VISIBLE
            } else {
                empty.visibility = View.GONE
            }
        } else {
            empty.visibility = View.GONE
        }
    }

    /**
     * coupons is replaced as a whole by the fragment, which then calls notifyDataSetChanged
     * itself.
     */
    class CouponListAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        var coupons: List<Coupon> = emptyList()

        /**
         * Ids of coupons bound at least once, kept in first-bind order without duplicates, using
         * the same id choice as getPositionById.
         */
        val dispCouponIds = arrayListOf<Int?>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = inflater.inflate(R.layout.listitem_coupon_list, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return coupons.size
        }

        /**
         * Returns null for a position past the end; a negative position still throws from the
         * list.
         */
        fun getItem(position: Int): Coupon? {
            if (position >= coupons.size) {
                return null
            }
            return coupons[position]
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A coupon without couponDetail binds nothing.
            val coupon = getItem(position) ?: return
            val couponDetail = coupon.couponDetail ?: return
            Glide.with(holder.image).load(couponDetail.image)
                    .transition(DrawableTransitionOptions().transition(R.anim.image_fade_in))
                    .placeholder(R.drawable.placeholder_coupon)
                    .override(Target.SIZE_ORIGINAL)
                    .into(holder.image)
            holder.image.setOnClickListener {
                BusHolder.get().post(ReplaceFragmentAction(CouponImageFragment.newInstance(coupon.couponDetail!!.image)))
            }

            // The date pattern comes from a string resource and is formatted with Locale.JAPAN; a
            // null expiry shows empty text.
            val formatter = SimpleDateFormat(context.getString(R.string.format_coupon_expires), Locale.JAPAN)
            val expirationDatetimeE = couponDetail.expirationDatetimeE
            if (expirationDatetimeE != null) {
                holder.textExpirationEnd.text = formatter.format(expirationDatetimeE)
            } else {
                holder.textExpirationEnd.text = ""
            }

            // isEmpty is true for both null and "", and either one hides the row.
            if (TextUtils.isEmpty(couponDetail.subinfo)) {
                holder.textSubinfo.visibility = View.GONE
            } else {
                holder.textSubinfo.visibility = View.VISIBLE
                holder.textSubinfo.text = couponDetail.subinfo
            }

            holder.buttonCouponTerms.setOnClickListener { BusHolder.get().post(ActionCouponTerms(coupon)) }
            // The old listener is removed first, because setting isChecked on a recycled holder
            // would otherwise fire the previous coupon's listener, logging the event and posting a
            // favourite change for the wrong coupon.
            holder.buttonFavorite.setOnCheckedChangeListener(null)
            holder.buttonFavorite.isChecked = coupon.favoriteFlg == 1
            // Both branches log the same event name and differ only in the status property; the
            // checked state is then posted for subscribers to apply.
            holder.buttonFavorite.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    val brazeProperties = BrazeProperties()
                    brazeProperties.addProperty("クーポンID", coupon.couponId)
                    brazeProperties.addProperty("お気に入りステータス", "登録")
                    Braze.getInstance(context).logCustomEvent("クーポンお気に入り登録",brazeProperties)
                }else{
                    val brazeProperties = BrazeProperties()
                    brazeProperties.addProperty("クーポンID", coupon.couponId)
                    brazeProperties.addProperty("お気に入りステータス", "解除")
                    Braze.getInstance(context).logCustomEvent("クーポンお気に入り登録",brazeProperties)
                }

                BusHolder.get().post(ActionCouponFavorite(coupon, isChecked))
            }

            //クーポン選択ボタンは、クーポン画面では表示しない
            holder.layoutBtnForSelect.visibility = View.GONE
            //クーポン選択ボタンは選択された実際の数表示
            holder.layoutSelectNum.visibility = View.GONE

            //クーポン使用済み表示
            if (coupon.useFlg != null && coupon.useFlg == 1 && coupon.isExpired ) {
                holder.imageCouponUsed.visibility = View.VISIBLE
            }else{
                holder.imageCouponUsed.visibility = View.GONE
            }

            //利用時間外表示
            holder.layoutOutAvailable.visibility = View.GONE
            // The GONE reset just above clears any state left by the coupon this recycled row
            // showed before.
            if (!coupon.isAvailable) {
                holder.layoutOutAvailable.visibility = View.VISIBLE
            }

            //この画面では表示しない
            holder.imageCouponUsed.visibility = View.GONE
            holder.textCouponUsing.visibility = View.GONE
            holder.textLimitaion.visibility = View.GONE
            holder.layoutCheck.visibility = View.GONE

            //表示したクーポンIDを記録
            if(coupon.isSpecialCoupon()){
                // Special coupons are keyed by spcouponId and all others by couponId; indexOf is a
                // linear scan, which is enough to drop duplicates.
                if(dispCouponIds.indexOf(coupon.spcouponId) == -1){
                    dispCouponIds.add(coupon.spcouponId)
                }
            }else{
                if(dispCouponIds.indexOf(coupon.couponId) == -1){
                    dispCouponIds.add(coupon.couponId)
                }
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // Clears the Glide request so that a pending image load does not land in the ImageView
            // after the row is reused.
            Glide.with(context.applicationContext).clear(holder.image)
        }

        /**
         * Returns the first index whose key matches, or -1 when no coupon matches or the list is
         * empty.
         */
        fun getPositionById(activeCouponId: Int): Int {
            for ((i, coupon) in coupons.withIndex()) {
                if (coupon.isSpecialCoupon()) {
                    if (coupon.spcouponId == activeCouponId) {
                        return i
                    }
                } else {
                    if (coupon.couponId == activeCouponId) {
                        return i
                    }
                }
            }
            return -1
        }
    }

    /**
     * Looks up each child view once per inflated row, so that binding a row does no view searches.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.image)
        val layoutOutAvailable = itemView.findViewById<View>(R.id.layout_out_of_available_time)
        val imageCouponUsed = itemView.findViewById<ImageView>(R.id.image_coupon_used)
        val textExpirationEnd = itemView.findViewById<TextView>(R.id.text_expiration_end)
        var textSubinfo = itemView.findViewById<TextView>(R.id.text_subinfo)
        val buttonCouponTerms = itemView.findViewById<View>(R.id.button_coupon_terms)
        val buttonFavorite = itemView.findViewById<ToggleButton>(R.id.button_favorite)

        val layoutBtnForSelect =itemView.findViewById<View>(R.id.layout_button_for_coupon_select)
        val layoutSelectNum =itemView.findViewById<View>(R.id.layout_group_num)
        val textCouponUsing =itemView.findViewById<View>(R.id.text_using)
        val textLimitaion =itemView.findViewById<View>(R.id.text_limitation)
        val layoutCheck =itemView.findViewById<View>(R.id.layout_check_box)
    }

    companion object {
        const val ARG_IS_FAVORITE = "favorite"
        const val ARG_CATEGORY = "category"
        /**
         * The category is stored only when it is non-null, so a favourites list built without a
         * category has no category entry at all.
         */
        fun newInstance(isFavorite: Boolean, category: Int? = null): CouponListFragment {
            val bundle = Bundle()
            bundle.putBoolean(ARG_IS_FAVORITE, isFavorite)
            if (category != null) {
                bundle.putInt(ARG_CATEGORY, category)
            }
            return CouponListFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Posted on the bus when a row's terms button is tapped.
     */
    data class ActionCouponTerms(val coupon: Coupon)
    /**
     * isAdd carries the toggle's new checked state: true means the coupon was added to favourites,
     * false means it was removed.
     */
    data class ActionCouponFavorite(val coupon: Coupon, val isAdd: Boolean)
}
