/*
 * Shows the member's stamp list. Each time the screen resumes, it reads the stored member and
 * fetches stamp stocks on an IO coroutine, then switches to the main thread to fill the
 * RecyclerView adapter. When there are no stamps, it hides the list and shows a WebView page
 * instead. Scroll position is saved in onPause and restored after the next load. When the fragment
 * was created with a stamp id, a load that finds that stamp posts its detail screen through the
 * bus and then drops the id from the arguments. Tapping a row posts the same detail screen without
 * the royal flag.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.stamp

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braze.Braze
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target

import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.WebViewBaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl
import jp.zenvolix.aeon_okaimono.webapi.error.InvalidResponseException
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * スタンプ一覧画面
 */
class StampListFragment: WebViewBaseFragment() {

    companion object {
        // スタンプid
        const val ARG_STAMP_ID = "stampId"

        // ロイヤルページフラグ
        const val ARG_SHOW_ROYAL = "royal"

        /**
         * The royal flag is stored only together with a stamp id. For example, newInstance(12,
         * true) writes both keys, while newInstance(showRoyal = true) writes neither, so
         * startDetailIfNeeded returns early.
         */
        fun newInstance(stampId: Int? = null, showRoyal: Boolean = false) : StampListFragment {
            val fragment = StampListFragment()
            val args = Bundle()
            if (stampId != null) {
                args.putInt(ARG_STAMP_ID, stampId)
                args.putBoolean(ARG_SHOW_ROYAL, showRoyal)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * loadStamps starts its work on this IO-dispatched scope and switches to Main for every view
     * change.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    private lateinit var adapter: StampListAdapter
    private lateinit var recyclerView: RecyclerView

    /**
     * Holds the layout manager state between onPause and the next loadStamps. Null means there is
     * nothing to restore.
     */
    private var recyclerViewState: Parcelable? = null


    override fun getTransitionStyle(): TransitionStyle {
        return TransitionStyle.SLIDE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_stamp_list, container, false)
        recyclerView = view.findViewById(R.id.recyclerview)
        adapter = StampListAdapter(requireContext())
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        view.findViewById<View>(R.id.button_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // Runs on every view creation, so the custom event is logged each time this screen's view
        // is built.
        Braze.getInstance(requireContext()).logCustomEvent("スタンプ画面遷移")
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())
        return view
    }

    override fun onResume() {
        super.onResume()
        // 画面に戻ってきたらスタンプ一覧を再読み込みする
        loadStamps()
    }

    override fun onPause() {
        super.onPause()
        // スクロール状態を保存する
        recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
    }

    private fun loadStamps() {
        // The database read and the network call stay on IO. showLoadingLayer, the adapter update
        // and the WebView switch all run inside withContext(Dispatchers.Main).
        scope.launch {
            withContext(Dispatchers.Main) {
                // 通信が入るのでレイヤーを表示
                showLoadingLayer()
            }

            // With no stored member, the coroutine hides the loading layer on Main and ends
            // without calling the API.
            val member = AppDatabase.getDatabase(requireContext()).memberDao().load()
                ?: return@launch withContext(Dispatchers.Main) { hideLoadingLayer() }

            val response = WebAPIClient.get(requireContext()).stampStocks()

            // A null stamps field ends the coroutine with an exception before anything reaches the
            // UI.
            val list = response.stamps?:throw InvalidResponseException("result stamps is null")

            withContext(Dispatchers.Main) {

                if (list.isEmpty()) {
                    // 0件の場合のWEB画面押し出し
                    showEmptyWebView(member.corporationCode)
                } else {
                    // The setter refreshes the list. startDetailIfNeeded has to come after it
                    // because it searches adapter.stamps.
                    adapter.stamps = list
                    startDetailIfNeeded()
                }

                // スクロール状態を復元する
                if (recyclerViewState != null) {
                    // Applied after the new list is set, then cleared, so a later load that isn't
                    // preceded by a pause keeps the current scroll.
                    recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
                    recyclerViewState = null
                }

                // ローディング完了
                hideLoadingLayer()
            }
        }
    }

    /**
     * WebViewを表示させる
     */
    private fun showEmptyWebView(corporationCode: String?) {
        // Without a corporation code the screen stays on the list, which remains empty.
        if (corporationCode == null) {
            return
        }
        // view is null once the fragment's view is gone, for example when the load finishes after
        // the user has left the screen.
        val baseView = view ?: return
        val recyclerView = baseView.findViewById<RecyclerView>(R.id.recyclerview)
        val webView = baseView.findViewById<WebView>(R.id.webview)
        val progressBar = baseView.findViewById<ProgressBar>(R.id.progress)
        recyclerView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        setupWebView(webView, progressBar)

        // urlStampEmpty may give null. In that case the WebView is made visible but loads nothing.
        WebViewUrl.urlStampEmpty(corporationCode)?.let {
            // WebView表示
            webView.loadUrl(it)
        }
    }

    /**
     * 引数で送られてきたスタンプの詳細画面を表示させる
     */
    private fun startDetailIfNeeded() {
        val arguments = arguments ?: return
        // スタンプid
        val stampId = arguments.getInt(ARG_STAMP_ID, -1)
        // getInt returns the -1 default when the key is absent, which is the case for arguments
        // built without a stamp id.
        if (stampId == -1) {
            // スタンプid未指定
            return
        }
        // 金シート表示フラグ
        val withRoyalSheet = arguments.getBoolean(ARG_SHOW_ROYAL, false)
        // If the id is not among the loaded stamps, the arguments are kept, so the next resume
        // tries again.
        val stamp = adapter.stamps.firstOrNull { it.stampId == stampId } ?: return
        BusHolder.get().post(ReplaceFragmentAction(
            StampDetailFragment.newInstance(stamp, withRoyalSheet))
        )
        // The keys are removed only after posting, so coming back from the detail screen does not
        // open it a second time.
        arguments.remove(ARG_STAMP_ID)
        arguments.remove(ARG_SHOW_ROYAL)
    }

    override fun getAnalyticsEventName(): String {
        return "stamp"
    }

    class StampListAdapter(val context: Context) :
        RecyclerView.Adapter<ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        init {
            // Ids come from each stamp's id. getItemId gives -1 for a position past the end.
            setHasStableIds(true)
        }

        var stamps: List<StampStocksResult.Stamp> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        fun getItem(position: Int) : StampStocksResult.Stamp? {
            // Returns null past the end instead of throwing, so getItemId and onBindViewHolder can
            // fall back.
            if (position >= stamps.size) {
                return null
            }
            return stamps[position]
        }

        override fun getItemCount(): Int {
            return stamps.size
        }

        override fun getItemId(position: Int): Long {
            return getItem(position)?.id?.toLong() ?: -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = inflater.inflate(R.layout.listitem_stamp_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position) ?: return
            holder.textStampName.text = item.name
            // The badge appears only for a positive count. For example, 3 formats
            // label_new_stamp_num with 3, while 0 hides it. Both branches set visibility because
            // holders are reused across rows.
            if (item.newGetStampNum > 0) {
                holder.textUpdate.text = context.getString(R.string.label_new_stamp_num, item.newGetStampNum)
                holder.textUpdate.visibility = View.VISIBLE
            } else {
                holder.textUpdate.visibility = View.GONE
            }
            // The listener captures this row's item. Rebinding the holder replaces it, so a reused
            // row opens its current stamp.
            holder.layoutContainer.setOnClickListener {
                BusHolder.get().post(ReplaceFragmentAction(
                    StampDetailFragment.newInstance(item))
                )
            }
            // Target.SIZE_ORIGINAL requests the image at its own size rather than the view's. The
            // placeholder shows until the load finishes, and then the fade-in animation plays.
            Glide.with(holder.image)
                .load(item.frontImage)
                .placeholder(R.drawable.placeholder_stamp)
                .transition(DrawableTransitionOptions().transition(R.anim.image_fade_in))
                .override(Target.SIZE_ORIGINAL)
                .into(holder.image)
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // Clearing cancels any pending load for a holder being recycled, so an old image
            // cannot land in a row reused for another stamp.
            Glide.with(holder.image).clear(holder.image)
        }
    }

    /**
     * Looks up each row view once per holder, so binding does not search the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutContainer: View = itemView.findViewById(R.id.layout_container)
        val image: ImageView = itemView.findViewById(R.id.image)
        val textStampName: TextView = itemView.findViewById(R.id.text_stamp_name)
        val textUpdate: TextView = itemView.findViewById(R.id.text_update)
    }

}
