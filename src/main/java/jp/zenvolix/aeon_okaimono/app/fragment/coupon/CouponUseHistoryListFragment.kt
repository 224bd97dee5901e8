/*
 * Lists past coupon uses by date and opens a detail screen for the tapped entry. The UseHistory
 * list arrives as a serialized ArrayList in the arguments and is read in onViewCreated. updateView
 * then either shows the empty-state layout or hands the list to the adapter. Each row shows its
 * formatted use date; tapping it posts a ReplaceFragmentAction on the shared bus, carrying a
 * CouponUseHistoryFragment built from that row's date and image paths.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braze.ui.inappmessage.BrazeInAppMessageManager

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.result.CouponUseHistoryResult.UseHistory

class CouponUseHistoryListFragment : BaseFragment()
{
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * The adapter is created in onCreateView, before onViewCreated calls updateView, which assigns
     * its list.
     */
    private lateinit var adapter: CouponUseHistoryListAdapter

    override fun getActiveNavigation(): MainActivity.NavigationItem
    {
        return MainActivity.NavigationItem.COUPON
    }

    override fun getTransitionStyle(): BaseFragment.TransitionStyle
    {
        return TransitionStyle.SLIDE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_coupon_use_history_list, container, false)

        // リスト取得
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)
        layoutManager = LinearLayoutManager(context)
        adapter = CouponUseHistoryListAdapter(requireContext())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        // 戻るボタン
        val closeBtn = view.findViewById<View>(R.id.button_back)
        closeBtn.setOnClickListener { parentFragmentManager.popBackStack() }

        // アプリ内メッセージを即時表示するカスタムリスナーを設定
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The unchecked cast assumes ARG_USE_HISTORY_LIST holds the ArrayList that newInstance put
        // there; a value of another type throws ClassCastException at this point.
        @Suppress("UNCHECKED_CAST")
        val historyList = requireArguments().getSerializable(ARG_USE_HISTORY_LIST) as ArrayList<UseHistory>
        updateView(historyList)
    }

    /**
     * This is called from onViewCreated, after onCreateView has returned, so view is already set;
     * the safe calls only skip the visibility change when the layout has no
     * R.id.layout_use_coupon_empty.
     */
    private fun updateView(couponList: ArrayList<UseHistory>)
    {
        val emptyView = view?.findViewById<View>(R.id.layout_use_coupon_empty)
        // With an empty list the adapter is never assigned and keeps its initial empty list, so
        // zero histories leave getItemCount at 0 and only the empty-state layout shows.
        if (couponList.isEmpty())
        {
            emptyView?.visibility = View.VISIBLE
            return
        }
        emptyView?.visibility = View.GONE

        // アダプター設定
        adapter.useCoupons = couponList
    }

    class CouponUseHistoryListAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>()
    {
        /**
         * Assigning a new list refreshes all rows at once through notifyDataSetChanged.
         */
        var useCoupons: List<UseHistory> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        {
            val view = inflater.inflate(R.layout.listitem_coupon_use_history_list, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int
        {
            return useCoupons.size
        }

        fun getItem(position: Int): UseHistory?
        {
            // An out-of-range position gives null, and binding then does nothing for that row.
            if (position >= useCoupons.size)
            {
                return null
            }
            return useCoupons[position]
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int)
        {
            val history = getItem(position) ?: return

            val datetime: Date = history.datetime
            // The click listener below captures both values and is set again on every bind, so a
            // recycled row always opens the history it currently shows. The date uses a different
            // format resource from the detail screen's heading.
            val imagePath: ArrayList<String> = history.imagePath

            // 使用日
            holder.textUseDate.text = SimpleDateFormat(context.getString(R.string.format_date_ymdw_hm_n), Locale.JAPAN).format(datetime)

            // クーポン情報をクリックして、履歴画像を表示
            holder.layoutUseDate.setOnClickListener {
                // ヒストリ イメージ
                BusHolder.get().post(ReplaceFragmentAction(CouponUseHistoryFragment.newInstance(datetime, imagePath)))
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val layoutUseDate: View = itemView.findViewById(R.id.layout_use_date)
        val textUseDate: TextView = itemView.findViewById(R.id.text_use_date)
    }

    companion object
    {
        const val ARG_USE_HISTORY_LIST = "useHistoryList"

        fun newInstance(useHistoryList: ArrayList<UseHistory>): CouponUseHistoryListFragment
        {
            val fragment = CouponUseHistoryListFragment()
            val args = Bundle()
            // ArrayList is Serializable, so the whole list fits in one Bundle entry; onViewCreated
            // reads it back with the cast on the same key.
            args.putSerializable(ARG_USE_HISTORY_LIST, useHistoryList)
            fragment.arguments = args
            return fragment
        }
    }
}
