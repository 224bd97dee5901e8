/*
 * Shows one coupon-use record: its date and time as a heading, and the coupon images for that use
 * in a vertical list. newInstance packs the Date and the image paths into the arguments.
 * onCreateView builds the RecyclerView and its adapter; onViewCreated then reads the arguments
 * back and gives the paths to the adapter, whose setter refreshes the list. Each row loads its
 * image with Glide, and the request is cleared when the row is recycled.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment

class CouponUseHistoryFragment : BaseFragment()
{
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Both fields are created in onCreateView. onViewCreated relies on adapter already being set,
     * and the fragment lifecycle calls onCreateView first.
     */
    private lateinit var adapter: CouponUseHistoryAdapter

    override fun getActiveNavigation(): MainActivity.NavigationItem
    {
        return MainActivity.NavigationItem.COUPON
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_coupon_use_history, container, false)!!

        // リスト取得
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)!!
        layoutManager = LinearLayoutManager(context)
        adapter = CouponUseHistoryAdapter(requireContext())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        // 閉じるボタン
        val closeBtn = view.findViewById<View>(R.id.button_close)!!
        closeBtn.setOnClickListener { parentFragmentManager.popBackStack() }

        // アプリ内メッセージを即時表示するカスタムリスナーを設定
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Both arguments are required: the cast and the !! throw if the keys were never put, as
        // happens when newInstance is bypassed.
        val useDate = requireArguments().getSerializable(ARG_USE_DATE) as Date
        val imagePath: ArrayList<String> = requireArguments().getStringArrayList(ARG_IMAGE_PATH)!!

        // The pattern comes from a string resource and is formatted with Locale.JAPAN, so any
        // locale-dependent fields come out in Japanese.
        view.findViewById<TextView>(R.id.text_use_coupon_date).text =
            SimpleDateFormat(requireContext().getString(R.string.format_date_ymdw_hm), Locale.JAPAN).format(useDate)

        adapter.useCouponPath = imagePath
    }

    class CouponUseHistoryAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>()
    {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Assigning a new list calls notifyDataSetChanged, so every visible row is bound again;
         * there are no per-item updates.
         */
        var useCouponPath: List<String> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        {
            val view = inflater.inflate(R.layout.listitem_coupon_use_history, parent, false)!!
            return ViewHolder(view)
        }

        override fun getItemCount(): Int
        {
            return useCouponPath.size
        }

        fun getItem(position: Int): String?
        {
            // A position at or past the end gives null, and onBindViewHolder then leaves that row
            // as it is.
            if (position >= useCouponPath.size)
            {
                return null
            }
            return useCouponPath[position]
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int)
        {
            val path = getItem(position) ?: return

            // SIZE_ORIGINAL makes Glide decode at the image's own pixel size instead of the
            // ImageView's size; the placeholder shows until the image arrives, and then the
            // fade-in animation runs.
            Glide.with(holder.image)
                .load(path)
                .transition(DrawableTransitionOptions().transition(R.anim.image_fade_in))
                .placeholder(R.drawable.placeholder_coupon)
                .override(Target.SIZE_ORIGINAL)
                .into(holder.image)
        }

        override fun onViewRecycled(holder: ViewHolder)
        {
            super.onViewRecycled(holder)

            // Clearing cancels any pending load for this view, so a reused holder does not keep
            // the previous row's image or receive a late result.
            Glide.with(holder.image).clear(holder.image)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val image: ImageView = itemView.findViewById(R.id.image)
    }

    companion object
    {
        const val ARG_USE_DATE = "useDate"
        const val ARG_IMAGE_PATH = "imagePath"

        fun newInstance(useDate: Date, imagePath: ArrayList<String>): CouponUseHistoryFragment
        {
            val fragment = CouponUseHistoryFragment()
            val args = Bundle()
            // The Date is stored as a Serializable, and the paths must be an ArrayList because
            // Bundle.putStringArrayList takes one.
            args.putSerializable(ARG_USE_DATE, useDate)
            args.putStringArrayList(ARG_IMAGE_PATH, imagePath)
            fragment.arguments = args
            return fragment
        }
    }
}
