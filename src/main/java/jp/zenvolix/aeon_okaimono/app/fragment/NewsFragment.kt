/*
 * Shows the stored news list on a screen with a back button, and sends taps on items either to an
 * external viewer or to beacon content. When the view is created, loadNews runs on an IO coroutine
 * scope: it refreshes news through NewsLoader, reads every row from the database, marks unread
 * rows as read locally and on the server, then hands the list to NewsAdapter on the main thread.
 * The adapter posts item taps on the shared bus as ActionNewsClick or ActionBeaconNewsClick, and
 * this fragment receives them only between onResume and onPause. The adapter also collects the IDs
 * of bound rows, which onPause reports to Braze and then empties.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braze.Braze
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import java.text.SimpleDateFormat
import java.util.Locale
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.News
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.NewsLoader
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconOpenContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsFragment : BaseFragment() {

    override fun getTransitionStyle(): TransitionStyle = TransitionStyle.SLIDE

    private lateinit var layoutManager: LinearLayoutManager
    lateinit var adapter: NewsAdapter

    /**
     * IO-bound scope shared by loading, read-marking, beacon lookups and access logging; UI work
     * switches to the main thread explicitly with withContext.
     */
    private val scope: CoroutineScope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)

        // The adapter is built here, before onViewCreated calls loadNews, so loadNews and onPause
        // can rely on this lateinit field being set.
        adapter = NewsAdapter(requireContext())

        layoutManager = LinearLayoutManager(requireContext())

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        view.findViewById<View>(R.id.button_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Runs on every view creation, so the custom event is logged again when the fragment's
        // view is recreated, for example after returning from the back stack.
        Braze.getInstance(requireContext()).logCustomEvent("お知らせ画面遷移")
        // カスタムリスナーを作成
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadNews()
    }

    override fun onResume() {
        super.onResume()
        // Registration lasts only while resumed, so bus click events posted while paused are not
        // delivered to this fragment.
        BusHolder.get().register(this)
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)

        // IDs are cleared after logging, so each pause logs only the news seen since the last one.
        for (newsId in adapter.dispNewsIds) {
            // One event is logged per ID, each with a fresh properties object that carries only
            // that ID.
            val newsProperties = BrazeProperties()
            newsProperties.addProperty("お知らせID", newsId)
            Braze.getInstance(requireContext()).logCustomEvent("お知らせ閲覧", newsProperties)
        }
        adapter.dispNewsIds.clear()
    }

    /**
     * loadIfNeeded finishes before loadAll, so the list includes any freshly fetched news. The
     * read-flag save is launched as a separate coroutine and does not block the UI update, so the
     * adapter receives rows that still have their old readFlg values.
     */
    private fun loadNews() {
        scope.launch {
            val client = WebAPIClient.get(requireContext())

            // Load news
            NewsLoader(requireContext(), client).loadIfNeeded()

            val newsList = AppDatabase.getDatabase(requireContext()).newsDao().loadAll()

            // Update readFlg
            val unreadNews = newsList.filter { news -> news.readFlg != 1 }
            if (unreadNews.isNotEmpty()) {
                saveNewsAsRead(unreadNews)
            }

            // Update view (in main thread)
            withContext(Dispatchers.Main) {
                // Show news
                adapter.newsList = newsList

                // view is null once the fragment's view is destroyed; the visibility switch is
                // then skipped, while the adapter still receives the list.
                view?.let { view ->
                    if (newsList.isEmpty()) {
                        view.findViewById<View>(R.id.recyclerview).visibility = View.GONE
                        view.findViewById<View>(R.id.layout_empty).visibility = View.VISIBLE
                    } else {
                        view.findViewById<View>(R.id.recyclerview).visibility = View.VISIBLE
                        view.findViewById<View>(R.id.layout_empty).visibility = View.GONE
                    }
                }
            }
        }
    }

    @Subscribe
    fun onNewsClick(action: ActionNewsClick) {
        // Returns silently when the fragment is not attached to an activity.
        val activity = this.activity ?: return

        val url = action.news.url
        if (TextUtils.isEmpty(url)) {
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // resolveActivity checks that some installed app handles the URL; if none does, the tap
        // does nothing instead of startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivity(intent)
        }
    }

    data class ActionBeaconNewsClick(val news: News)

    @Subscribe
    fun onBeaconNewsClick(action: ActionBeaconNewsClick) {
        /**
         * The client is fetched on the calling thread before either coroutine starts; both
         * launches below share it and run concurrently.
         */
        val client = WebAPIClient.get(requireContext())

        scope.launch {
            // The progress dialog is shown before the network call and dismissed on the main
            // thread after the result has been routed.
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }

            val beaconRequest = BeaconContentsRequest()
            beaconRequest.mem_news_id = action.news.id
            val beaconResult = client.beaconContents(beaconRequest)
            val contentBeacon = Beacon(beaconResult)

            withContext(Dispatchers.Main) {
                // For APP_TRANSITION content, the URL is replaced with the beacon's entrySiteUrl
                // and the normal click path is reused, which still ignores an empty URL. Any other
                // type opens BeaconContentsFragment through a fragment replace action.
                if (contentBeacon.contentsType == Beacon.ContentsType.APP_TRANSITION) {
                    // This News instance is the one held in the adapter's list, so its url stays
                    // changed for later binds.
                    action.news.url = contentBeacon.entrySiteUrl
                    onNewsClick(ActionNewsClick(action.news))
                } else {
                    BusHolder.get()
                        .post(ReplaceFragmentAction(BeaconContentsFragment.newInstance(contentBeacon)))
                }
                dismissProgressDialog()
            }
        }

        // コンテンツ閲覧アクセスログ
        scope.launch {
            val beaconOpenContentsRequest = BeaconOpenContentsRequest()
            beaconOpenContentsRequest.mem_news_id = action.news.id
            beaconOpenContentsRequest.type = 1
            client.beaconOpenContents(beaconOpenContentsRequest)
        }
    }

    /**
     * The context is read again inside the coroutine, which stops if the fragment has detached by
     * then. Rows are marked read one id at a time, then a single newsCheckAll call updates the
     * server.
     */
    private fun saveNewsAsRead(readNews: List<News>) {
        scope.launch {
            val context = this@NewsFragment.context ?: return@launch

            val db = AppDatabase.getDatabase(context)
            val client = WebAPIClient.get(context)

            val newsDao = db.newsDao()

            for (news in readNews) {
                newsDao.saveAsRead(news.id)
            }

            // Server's read flag update
            client.newsCheckAll()
        }
    }

    data class ActionNewsClick(val news: News)

    class NewsAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        // 表示されたお知らせID（onPauseで閲覧ログとして送信）
        val dispNewsIds = ArrayList<Int?>()

        /**
         * Replacing the list redraws every row through notifyDataSetChanged; no per-item change
         * notifications are sent.
         */
        var newsList: List<News> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * The pattern comes from a string resource and is formatted with the Japanese locale.
         */
        private val dateFormat = SimpleDateFormat(
            context.getString(R.string.format_date_2d),
            Locale.JAPAN
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.listitem_news, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return newsList.size
        }

        override fun getItemId(position: Int): Long {
            // Returns the row's id, or -1 for a position past the end of the list.
            return getItem(position)?.id ?: -1
        }

        fun getItem(position: Int): News? {
            // Bounds-checked lookup: a position at or past size yields null instead of an
            // exception. Negative positions are not checked.
            return if (position >= newsList.size) {
                null
            } else {
                newsList[position]
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val news = getItem(position) ?: return

            // タイプがビーコンならビーコンのクリックアクションを渡す
            if (news.type == News.TYPE_BEACON) {
                // Beacon rows are always clickable, even without a URL, because their target comes
                // from the server lookup.
                holder.layoutContainer.setOnClickListener {
                    BusHolder.get().post(ActionBeaconNewsClick(news))
                }
                holder.layoutContainer.isClickable = true
            } else {
                // Non-beacon rows are clickable only when they have a non-empty URL. Otherwise
                // clicking is switched off, since a recycled holder can still carry a listener
                // from an earlier row.
                if (!TextUtils.isEmpty(news.url)) {
                    holder.layoutContainer.setOnClickListener {
                        val newsProperties = BrazeProperties()
                        newsProperties.addProperty("お知らせID", news.newsId)
                        Braze.getInstance(context).logCustomEvent("お知らせクリック", newsProperties)
                        BusHolder.get().post(ActionNewsClick(news))
                    }
                    holder.layoutContainer.isClickable = true
                } else {
                    holder.layoutContainer.isClickable = false
                }
            }

            // An empty image hides the ImageView; any earlier Glide load on this holder was
            // cleared in onViewRecycled.
            if (!TextUtils.isEmpty(news.image)) {
                holder.image.visibility = View.VISIBLE
                Glide.with(holder.image)
                    .load(news.image)
                    .into(holder.image)
            } else {
                holder.image.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(news.title)) {
                holder.textTitle.text = news.title
                holder.textTitle.visibility = View.VISIBLE
            } else {
                holder.textTitle.visibility = View.GONE
            }

            holder.textBody.text = news.body
            holder.textDate.text = dateFormat.format(news.sendDatetime)

            // Records the row's newsId the first time it is bound; the indexOf check keeps
            // duplicates out when a row scrolls back into view. IDs accumulate until onPause
            // clears them.
            if (dispNewsIds.indexOf(news.newsId) == -1) {
                dispNewsIds.add(news.newsId)
            }

        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)

            // Cancels any pending Glide load and releases the image, so a reused holder does not
            // briefly show the previous row's picture.
            Glide.with(holder.image).clear(holder.image)
        }
    }

    /**
     * Looks up the row's views once per inflated item view rather than on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutContainer: View = itemView.findViewById(R.id.layout_container)
        val image: ImageView = itemView.findViewById(R.id.image)
        val textTitle: TextView = itemView.findViewById(R.id.text_title)
        val textBody: TextView = itemView.findViewById(R.id.text_body)
        val textDate: TextView = itemView.findViewById(R.id.text_date)
    }

}
