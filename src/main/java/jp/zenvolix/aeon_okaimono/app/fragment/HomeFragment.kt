/*
 * Builds the home screen: a RecyclerView of banner images taken from Braze content cards with a
 * footer of shop and SNS buttons, a news section, a news badge and member data. Each onResume
 * registers the fragment on the Otto bus from BusHolder and starts independent loaders on an IO
 * coroutine scope; each one reads the database, network or Braze cache, then switches to the main
 * thread to hand its result to a view-updating helper. Banner loading requests a content-card
 * refresh, may poll the cache, keeps only banner cards, keeps the newest card per Banner_id,
 * orders them by Priority and passes them to HomeAdapter. Navigation happens by posting
 * ReplaceFragmentAction on the bus rather than by replacing fragments here. onPause unregisters
 * from the bus and clears the banner state, so each resume rebuilds the banners from scratch.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braze.Braze
import com.braze.enums.CardType
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.events.IEventSubscriber
import com.braze.models.cards.BannerImageCard
import com.braze.models.cards.Card
import com.braze.ui.contentcards.managers.BrazeContentCardsManager
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.squareup.otto.Subscribe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponGetFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFragment
import jp.zenvolix.aeon_okaimono.app.fragment.sns.SnsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.News
import jp.zenvolix.aeon_okaimono.db.entity.SnsUrl
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.UrlSchemeManager
import jp.zenvolix.aeon_okaimono.webapi.InitLoader
import jp.zenvolix.aeon_okaimono.webapi.NewsLoader
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : BaseFragment() {
    /**
     * Every loader launches on this IO scope, so any view or adapter access inside a coroutine
     * must first switch with withContext(Dispatchers.Main).
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    // バナー情報
    private val contentBannerList: ArrayList<BannerImageCard> = ArrayList()
    /**
     * Latest snapshot of Braze's cached cards, written only by loadTopImages and emptied in
     * onPause.
     */
    private var contentCardList: List<Card> = listOf()
    /**
     * Set to true on Braze's callback thread and read by the polling loop on an IO thread, hence
     * Volatile; loadTopImages sets it back to false once banners are delivered, so the next run
     * waits for a fresh update event.
     */
    @Volatile
    var getBrazeContentsFlg = false
    /**
     * Kept in a field so the same instance can be removed again when the view is recreated and in
     * onDestroy.
     */
    private var contentCardsUpdatedSubscriber: IEventSubscriber<ContentCardsUpdatedEvent>? = null

    companion object {
        /**
         * SharedPreferences key holding the millisecond time of the last non-first-launch banner
         * load; loadTopImages compares it by calendar day only.
         */
        const val SAVE_DATE = "saveDate"
    }

    override fun getAnalyticsEventName(): String = "top"

    override fun getActiveNavigation(): MainActivity.NavigationItem {
        return MainActivity.NavigationItem.HOME
    }

    /**
     * Assigned in onCreateView; reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: HomeAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        // Drops the subscriber from any earlier view creation before making a new one, so
        // recreating the view does not stack several subscribers; on the first creation the field
        // is still null.
        Braze.getInstance(requireContext()).removeSingleSubscription(contentCardsUpdatedSubscriber, ContentCardsUpdatedEvent::class.java)
        // The callback only raises the flag; the cards themselves are read later from Braze's
        // cachedContentCards.
        contentCardsUpdatedSubscriber = IEventSubscriber { event ->
            event.allCards
            getBrazeContentsFlg = true
        }
        Braze.getInstance(requireContext()).subscribeToContentCardsUpdates(contentCardsUpdatedSubscriber!!)

        BrazeContentCardsManager.getInstance().contentCardsActionListener
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // リストの初期設定
        val rv: RecyclerView = view.findViewById(R.id.recyclerview)
        adapter = HomeAdapter(requireContext(), lifecycle)
        rv.setAdapter(adapter)
        rv.layoutManager = LinearLayoutManager(context)

        // ナビバーのボタン押下処理
        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            // The buttons post bus events instead of calling the activity, so whichever subscriber
            // is registered carries out the action.
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        view.findViewById<View>(R.id.button_stamp).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(StampListFragment.newInstance()))
        }

        view.findViewById<View>(R.id.button_news).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(NewsFragment()))
        }

        // エラーフラグを取り出して削除し、立っていれば期限切れを通知する
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The flag is read and removed in the same pass, so one stored flag produces the expiry
        // dialog only once; apply() writes the removal asynchronously.
        val editor = prefs.edit()
        val errorFlg = prefs.getBoolean("errorFlg", false)
        editor.remove("errorFlg")
        editor.apply()
        if (errorFlg) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage("有効期限が過ぎています")
                    .setPositiveButton(R.string.button_later, null)
                    .show()
        }

        // Sets CustomListenerDisplayNow on the shared in-app message manager each time the home
        // view is created.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return view
    }

    override fun onResume() {
        super.onResume()
        // Registration here pairs with unregister in onPause, so the @Subscribe handlers below run
        // only while the fragment is resumed.
        BusHolder.get().register(this)
        // These five loads each launch their own coroutine and none waits for another, so their UI
        // updates can arrive in any order.
        updateNewsBadgeCount()
        loadTopImages()
        loadSnsInfo()
        loadNews()
        loadMember()
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
        // Emptying both lists makes the next loadTopImages start from nothing; contentBannerList
        // is only appended to, so without this it would grow on each resume.
        contentCardList = listOf()
        contentBannerList.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the subscriber registered in onCreateView so Braze stops calling back into a
        // destroyed fragment.
        Braze.getInstance(requireContext()).removeSingleSubscription(contentCardsUpdatedSubscriber, ContentCardsUpdatedEvent::class.java)
    }


    /**
     * Lets NewsLoader refresh stored news if it decides to, then queries the important and home
     * news (each with a second argument of 1) and passes both to showNewsView on the main thread.
     */
    private fun loadNews() {
        scope.launch {
            NewsLoader(requireContext(), WebAPIClient.get(requireContext())).loadIfNeeded()

            val dao = AppDatabase.getDatabase(requireContext()).newsDao()
            val importantNews = dao.loadHomeImportantNews(
                    News.TYPE_IMPORTANT,
                    1
            )
            val newsList = dao.loadHomeNews(
                    News.TYPE_HOME,
                    1
            )
            withContext(Dispatchers.Main) {
                showNewsView(importantNews, newsList)
            }
        }
    }

    /**
     * Counts unread news rows in the database off the main thread and shows the count through
     * setNewsBadgeCount.
     */
    private fun updateNewsBadgeCount() {
        scope.launch {
            val unreadNewsCount = AppDatabase.getDatabase(requireContext()).newsDao().countUnread()
            withContext(Dispatchers.Main) {
                setNewsBadgeCount(unreadNewsCount)
            }
        }
    }

    /**
     * Any component that posts ActionNewsBadge while this fragment is resumed triggers a fresh
     * unread count.
     */
    @Subscribe
    fun onUpdateNewsBadgeCount(action: ActionNewsBadge) {
        updateNewsBadgeCount()
    }

    /**
     * お知らせ情報欄の更新
     */
    fun updateNewsView(importantNews: News?, newsList: List<News>) {
        // Returns quietly when the view has already been destroyed, as can happen when a
        // background load finishes late.
        val view = view ?: return
        val newsContainer = view.findViewById<ViewGroup>(R.id.layout_news_container)
        // With no important news and an empty list the whole section is hidden and its old rows
        // are left in place.
        if (importantNews == null && newsList.isEmpty()) {
            newsContainer.visibility = View.GONE
            return
        }
        // Walks backwards because removeViewAt shifts later children down; the important-news
        // layout belongs to the inflated layout and is reused, so only rows added by earlier calls
        // are removed.
        for (i in newsContainer.childCount - 1 downTo 0) {
            if (newsContainer.getChildAt(i).id == R.id.layout_important_news) {
                continue
            }
            newsContainer.removeViewAt(i)
        }
        newsContainer.visibility = View.VISIBLE

        // 重要なお知らせ
        val importantNewsLayout = view.findViewById<View>(R.id.layout_important_news)
        if (importantNews != null) {
            importantNewsLayout.visibility = View.VISIBLE
            importantNewsLayout.setOnClickListener {
                BusHolder.get().post(ActionNewsClick(importantNews))
            }
            // Formats sendDatetime using the date pattern from resources with the Japanese locale.
            val dateFormat = SimpleDateFormat(getString(R.string.format_date_ymdw), Locale.JAPAN)
            view.findViewById<TextView>(R.id.text_important_news_date).text = dateFormat.format(importantNews.sendDatetime)
            view.findViewById<TextView>(R.id.text_important_news_title).text = importantNews.title
            val closeButton = view.findViewById<View>(R.id.button_important_news_close)
            // A null flag or any value other than 1 hides the close button; closing hides the
            // layout at once and stores the choice in the background.
            if (importantNews.homeFixCloseEnableFlg?.toInt() == 1) {
                closeButton.visibility = View.VISIBLE
                closeButton.setOnClickListener {
                    importantNewsLayout.visibility = View.GONE
                    saveNewsHomeClosed(importantNews)
                }
            } else {
                closeButton.visibility = View.GONE
            }
        } else {
            importantNewsLayout.visibility = View.GONE
        }

        // お知らせ
        val inflater = LayoutInflater.from(view.context)
        // Each row is inflated with attachToRoot false and added explicitly at the end of the
        // loop, so rows appear in newsList order below the important-news layout.
        for (news in newsList) {
            val item = inflater.inflate(R.layout.listitem_home_news, newsContainer, false)
            item.setOnClickListener {
                BusHolder.get().post(ActionNewsClick(news))
            }
            val newText = item.findViewById<View>(R.id.text_new)
            // Only readFlg 1 hides the NEW label; 0, null-free other values and unread rows show
            // it.
            if (news.readFlg == 1) {
                newText.visibility = View.GONE
            } else {
                newText.visibility = View.VISIBLE
            }
            item.findViewById<TextView>(R.id.text_news_title).text = news.title
            item.findViewById<TextView>(R.id.text_news_body).text = news.body
            val closeButton = item.findViewById<View>(R.id.button_news_close)
            if (news.homeFixCloseEnableFlg?.toInt() == 1) {
                closeButton.visibility = View.VISIBLE
                closeButton.setOnClickListener {
                    item.visibility = View.GONE
                    saveNewsHomeClosed(news)
                }
            } else {
                closeButton.visibility = View.GONE
            }
            newsContainer.addView(item)
        }
    }

    /**
     * お知らせの固定表示クローズ処理
     */
    private fun saveNewsHomeClosed(news: News) {
        // Context is captured on the main thread before launching, so the coroutine does not need
        // requireContext after the fragment may have detached.
        val context = context ?: return
        scope.launch {
            storeNewsHomeClosed(context, news)
        }
    }

    private fun loadTopImages() {
        // Views are looked up synchronously before launching; without a view nothing is loaded.
        val view = view ?: return
        val layoutLoading = view.findViewById<View>(R.id.layout_loading)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)

        scope.launch {
            // When MainActivity.FIRST_LAUNCH is 1 the loading view is shown and the code waits for
            // cards, then sets it to 2; any other value takes the branch below, which shows no
            // loading view.
            if (MainActivity.FIRST_LAUNCH != 1) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
                val editor = prefs.edit()
                // 日付変更確認
                val savedTime = prefs.getLong(SAVE_DATE, 0)
                val todayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN) //対象日の表記を統一
                val savedDay = todayFormat.format(savedTime)
                // Both strings are zero-padded yyyy-MM-dd, so string comparison follows date
                // order: a saved day earlier than today gives a negative result and sets
                // FIRST_LAUNCH_TODAY to 1, while the same day gives 0.
                val today = todayFormat.format(Date())

                //日付が変わっていたら処理
                MainActivity.FIRST_LAUNCH_TODAY = if (savedDay.compareTo(today) < 0) 1 else 0

                // Saved on every run, so later resumes on the same day take the same-day branch.
                editor.putLong(SAVE_DATE, System.currentTimeMillis())
                editor.apply()
                if (MainActivity.FIRST_LAUNCH_TODAY == 1) {
                    //日付が変わったら更新し、カードが3件揃うまで3秒ごとに更新を要求する
                    refreshBanner()

                    // requestContentCardsRefresh is asynchronous, so this first read may still
                    // return the cards cached before the refresh.
                    contentCardList = Braze.getInstance(requireContext()).cachedContentCards ?: listOf()
                    // A refresh is requested every 3 s until the cache holds three or more cards,
                    // or until a refresh has been answered (getBrazeContentsFlg) with fewer.
                    if(contentCardList.size < 3){
                        // Example: with 1 cached card and no update received yet, this requests a
                        // refresh and waits 3000 ms, then the loop re-reads the cache and repeats
                        // until 3 cards exist or the subscriber sets the flag.
                        refreshBanner()
                        delay(3000)
                        while (true) {
                            contentCardList = Braze.getInstance(requireContext()).cachedContentCards ?: listOf()
                            if (contentCardList.size < 3 && !getBrazeContentsFlg) {
                                refreshBanner()
                                delay(3000)
                                continue
                            }
                            break
                        }
                    }
                } else {
                    //日付が変わってない場合はサーバーに問い合わせだけする
                    refreshBanner()
                    // This path does not wait: it reads the cache at once, so this resume shows
                    // whatever was cached before these refresh requests complete.
                    Braze.getInstance(requireContext()).requestContentCardsRefresh()
                    contentCardList = Braze.getInstance(requireContext()).cachedContentCards ?: listOf()
                }
            } else {
                //ローディングを表示してバナーを取得する
                withContext(Dispatchers.Main) {
                    // Switches to the main thread to show the loading view while the IO coroutine
                    // waits for cards.
                    showTopImagesLoading(layoutLoading, recyclerView)
                }

                refreshBanner()
                contentCardList = Braze.getInstance(requireContext()).cachedContentCards ?: listOf()
                //カードが3件揃うまで3秒ごとに更新を要求する
                // A refresh answered with fewer cards (getBrazeContentsFlg) also ends the wait.
                if(contentCardList.size < 3){
                    refreshBanner()
                    delay(3000)
                    while (true) {
                        contentCardList = Braze.getInstance(requireContext()).cachedContentCards ?: listOf()
                        if (contentCardList.size < 3 && !getBrazeContentsFlg) {
                            refreshBanner()
                            delay(3000)
                            continue
                        }
                        break
                    }
                }
                // Set only after the wait, so later calls take the branch without the loading
                // view.
                MainActivity.FIRST_LAUNCH = 2

                withContext(Dispatchers.Main) {
                    showTopImagesContent(layoutLoading, recyclerView)
                }
            }

            // Keeps cards that both report CardType.BANNER and are BannerImageCard instances; the
            // type check alone would not allow the cast.
            for (contentCard in contentCardList) {
                if (contentCard.cardType == CardType.BANNER) {
                    if (contentCard is BannerImageCard) {
                        contentBannerList.add(contentCard)
                    }
                }
            }

            // バナーIDごとに最新のカードを残す
            val cleanedMap = mutableMapOf<String, Pair<Int, BannerImageCard>>()
            for (card in contentBannerList) {
                try {
                    // Cards without Banner_id or Priority are skipped, and a Priority that is not
                    // an integer throws NumberFormatException, which the catch below also turns
                    // into a skip.
                    val bannerId = card.extras["Banner_id"] ?: continue
                    val priority = card.extras["Priority"]?.toInt() ?: continue

                    val existingEntry = cleanedMap[bannerId]
                    // Keeps the card with the larger created value: for two "A" cards created at
                    // 100 and 200, whichever comes first, 200 stays; with equal created values the
                    // later card in the list replaces the earlier.
                    if (existingEntry != null && existingEntry.second.created > card.created) {
                        continue
                    }

                    cleanedMap[bannerId] = Pair(priority, card)
                } catch (e: NumberFormatException) {
                    continue
                }
            }

            // Ascending Priority, so priorities 3, 1, 2 display as 1, 2, 3. sortedWith is stable, so
            // equal priorities keep map insertion order.
            val cleanedSortedList = cleanedMap.values.sortedWith(TopImagesComparator())
            // Drops the priority from each pair and keeps the sorted order, giving the plain card
            // list for the adapter.
            val cleanedCardList = cleanedSortedList.fold(listOf<BannerImageCard>()) { acc, pair -> acc + pair.second }
            withContext(Dispatchers.Main) {
                updateTopImages(cleanedCardList)
            }

            // Cleared only after delivery, so an update event that arrives during this run cannot
            // end the next run's wait.
            getBrazeContentsFlg = false
        }
    }

    /**
     * Only asks Braze to refresh; the result arrives later through the subscriber and the card
     * cache.
     */
    private fun refreshBanner() {
        Braze.getInstance(requireContext()).requestContentCardsRefresh()
    }

    /**
     * Refreshes init data at most once per hour, then shows SNS buttons for the member's
     * corporation according to which SnsUrl rows exist.
     */
    private fun loadSnsInfo() {
        scope.launch {
            val client = WebAPIClient.get(requireContext())
            val loader = InitLoader(requireContext(),client)
            // A missing last-update time counts as 0, so the first run always calls the init API.
            val lastUpdate = loader.getLastUpdate()?.time ?: 0

            // 前回の更新から一定時間(1時間)が経過してたらinit情報を更新する
            if (System.currentTimeMillis() - 60 * 60 * 1000 > lastUpdate) {
                // Called synchronously on the IO thread; a null result or a missing version or
                // path skips the load and the stored data stays as it was.
                val initInfo = client.service().init
                if (initInfo?.jsonVersion != null && initInfo.jsonPath != null) {
                    loader.load(initInfo.jsonVersion!!, initInfo.jsonPath!!)
                }
            }

            val appDb = AppDatabase.getDatabase(requireContext())
            val memberDao = appDb.memberDao()
            val snsUrlDao = appDb.snsUrlDao()

            // Without a stored member the coroutine ends and the SNS buttons keep their previous
            // visibility.
            val member = memberDao.load() ?: return@launch
            var instagram = false
            var twitter = false
            var facebook = false
            val corporationCode = member.corporationCode
            // A null corporation code leaves all three flags false; otherwise each flag is true
            // only when a row of that type exists for the code.
            if (corporationCode != null) {
                if (snsUrlDao.loadByTypeAndCorporationCode(
                            SnsUrl.TYPE_INSTAGRAM,
                            corporationCode
                    ) != null) {
                    instagram = true
                }
                if (snsUrlDao.loadByTypeAndCorporationCode(SnsUrl.TYPE_TWITTER, corporationCode) != null) {
                    twitter = true
                }
                if (snsUrlDao.loadByTypeAndCorporationCode(SnsUrl.TYPE_FACEBOOK, corporationCode) != null) {
                    facebook = true
                }
            }
            withContext(Dispatchers.Main) {
                updateSnsVisibility(instagram, twitter, facebook)
            }
        }
    }

    /**
     * Loads the stored member off the main thread and applies it with applyMember; with no member
     * nothing changes.
     */
    private fun loadMember() {
        scope.launch {
            val member = AppDatabase.getDatabase(requireContext()).memberDao().load() ?: return@launch
            withContext(Dispatchers.Main) {
                applyMember(member)
            }
        }
    }

    /**
     * The clicked news item is ignored here; any news click opens the news list.
     */
    @Subscribe
    fun onNewsClick(action: ActionNewsClick) {
        BusHolder.get().post(ReplaceFragmentAction(NewsFragment()))
    }

    @Subscribe
    fun onTopImageClick(action: ActionTopImageClick) {
        // A banner without a URL does nothing.
        val url = action.topImage.url ?: return
        val manager = UrlSchemeManager()
        val uri = Uri.parse(url)
        // A null match means the URL is not one of the app's own schemes; resolveActivity is
        // checked first so startActivity is not called when no app can open it.
        if (manager.matches(uri) == null) {
            // 外部のURL
            val activity = activity ?: return
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(activity.packageManager) != null) {
                startActivity(intent)
            }
            return
        }
        // matches is evaluated again for the in-app case, and any PathName not listed below
        // returns without navigating.
        val urlSchemeObject = manager.matches(uri) ?: return
        val newFragment: BaseFragment
        when (urlSchemeObject.pathName) {
            UrlSchemeManager.PathName.HOME -> {
                newFragment = HomeFragment()
            }
            UrlSchemeManager.PathName.NEWS -> {
                newFragment = NewsFragment()
            }
            UrlSchemeManager.PathName.COUPON_LIST -> {
                newFragment = CouponFragment.newInstance()
            }
            UrlSchemeManager.PathName.COUPON_DETAIL -> {
                // The DETAIL paths for coupons, stamps and campaigns pass a possibly null first
                // integer parameter on, while COUPON_GET and STORE_DETAIL require it and throw
                // NullPointerException when it is absent.
                newFragment = CouponFragment.newInstance(Coupon.Category.ALL, urlSchemeObject.getIntParam(0))
            }
            UrlSchemeManager.PathName.COUPON_GET -> {
                newFragment = CouponGetFragment.newInstance(urlSchemeObject.getIntParam(0)!!)
            }
            UrlSchemeManager.PathName.COUPON_CAT_DRINK ->
                newFragment = CouponFragment.newInstance(Coupon.Category.DRINK)
            UrlSchemeManager.PathName.COUPON_CAT_SNACK ->
                newFragment = CouponFragment.newInstance(Coupon.Category.SNACK)
            UrlSchemeManager.PathName.COUPON_CAT_FOOD_OTHER ->
                newFragment = CouponFragment.newInstance(Coupon.Category.FOOD_OTHER)
            UrlSchemeManager.PathName.COUPON_CAT_DAILY_GOODS ->
                newFragment = CouponFragment.newInstance(Coupon.Category.DAILY_GOODS)
            UrlSchemeManager.PathName.COUPON_CAT_HOME_FASHION ->
                newFragment = CouponFragment.newInstance(Coupon.Category.HOME_FASHION)
            UrlSchemeManager.PathName.COUPON_CAT_BEAUTY ->
                newFragment = CouponFragment.newInstance(Coupon.Category.BEAUTY)
            UrlSchemeManager.PathName.COUPON_CAT_EC_NETSUPER ->
                newFragment = CouponFragment.newInstance(Coupon.Category.EC_NETSUPER)
            UrlSchemeManager.PathName.COUPON_CAT_SPECIALITY_SHOP ->
                newFragment = CouponFragment.newInstance(Coupon.Category.SPECIALTY_SHOP)
            UrlSchemeManager.PathName.STAMP_LIST ->
                newFragment = StampListFragment.newInstance()
            UrlSchemeManager.PathName.STAMP_DETAIL ->
                newFragment = StampListFragment.newInstance(urlSchemeObject.getIntParam(0))
            UrlSchemeManager.PathName.STORE ->
                newFragment = StoreSearchFragment()
            UrlSchemeManager.PathName.STORE_DETAIL ->
                newFragment = StoreSearchDetailFragment.newInstance(urlSchemeObject.getIntParam(0)!!)
            UrlSchemeManager.PathName.MYPAGE ->
                newFragment = MyPageFragment()
            UrlSchemeManager.PathName.CAMPAIGN_LIST ->
                newFragment = CampaignListFragment.newInstance()
            UrlSchemeManager.PathName.CAMPAIGN_DETAIL ->
                newFragment = CampaignListFragment.newInstance(urlSchemeObject.getIntParam(0))
            UrlSchemeManager.PathName.FLYER ->
                newFragment = FlyerFragment()
            else -> return
        }
        // The chosen fragment replaces the current one through whichever subscriber handles
        // ReplaceFragmentAction.
        BusHolder.get().post(ReplaceFragmentAction(newFragment))
    }

    /**
     * Common base so HomeAdapter can return either holder type from one adapter.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * 広告画像表示用ViewHolder
     */
    class ImageItemViewHolder(itemView: View) : ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        /**
         * The whole row is the click target, so taps anywhere on the banner count.
         */
        val imageContainer: View = itemView
    }

    /**
     * リスト最後に表示されるフッター用ViewHolder
     */
    class FooterViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Footer buttons looked up once per holder; their listeners and visibility are set on
         * every bind.
         */
        val buttonNetSuper: View = itemView.findViewById(R.id.button_net_super)
        val buttonOnlineStore: View = itemView.findViewById(R.id.button_online_store)
        val buttonInstagram: View = itemView.findViewById(R.id.button_instagram)
        val buttonTwitter: View = itemView.findViewById(R.id.button_twitter)
        val buttonFacebook: View = itemView.findViewById(R.id.button_facebook)
    }

    /**
     * Shows one row per banner followed by a single footer row; the footer exists only while at
     * least one banner is present.
     */
    class HomeAdapter(val context : Context, private val lifecycle: Lifecycle) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Each assignment rebinds every row through notifyDataSetChanged, including the footer.
         */
        var topImages: List<BannerImageCard> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Each SNS flag setter also rebinds everything, so setting all three flags causes three
         * full rebinds.
         */
        var snsInstagramVisible : Boolean = false
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var snsTwitterVisible : Boolean = false
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var snsFacebookVisible : Boolean = false
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        // レイアウト生成用のInflater
        private val inflater = LayoutInflater.from(context)

        /**
         * Any view type other than VIEW_TYPE_ITEM_IMAGE yields the footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View

            if (viewType == VIEW_TYPE_ITEM_IMAGE) {
                view = inflater.inflate(R.layout.listitem_home_image, parent, false)
                return ImageItemViewHolder(view)
            }

            view = inflater.inflate(R.layout.listfooter_home, parent, false)
            return FooterViewHolder(view)
        }

        /**
         * Returns null for the footer position, which equals topImages.size.
         */
        fun getItem(position: Int): BannerImageCard? {
            if (position >= topImages.size) {
                return null
            }
            return topImages[position]
        }

        /**
         * Example: 3 banners give 4 items, positions 0 to 2 as images and 3 as the footer; with no
         * banners the count is 0, so the SNS and shop buttons are not shown either.
         */
        override fun getItemCount(): Int {
            if (topImages.isEmpty()) {
                return 0
            } else {
                // 画像有りの場合はフッター領域分の要素(+1)が必要
                return topImages.size + 1
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = getItem(position)
            if (holder is ImageItemViewHolder) {
                // Guards the case where an image holder is bound at a position with no banner.
                if (data == null) {return}


                // Loads the banner at its original size with a placeholder and a fade-in; the
                // request is tied to the ImageView so onViewRecycled can clear it.
                Glide.with(holder.image)
                        .load(data.imageUrl)
                        .placeholder(R.drawable.placeholder_home)
                        .transition(DrawableTransitionOptions().transition(R.anim.image_fade_in))
                        .override(Target.SIZE_ORIGINAL)
                        .into(holder.image)
                // Logs an impression through Braze each time the row is bound, including rebinds
                // caused by notifyDataSetChanged.
                data.logImpression()

                holder.imageContainer.setOnClickListener {
                    // The click is logged to Braze before the bus event, which onTopImageClick
                    // handles while the fragment is resumed.
                    data.logClick()
                    BusHolder.get().post(HomeFragment.ActionTopImageClick(data))
                }
            } else if (holder is FooterViewHolder) {
                holder.buttonNetSuper.setOnClickListener {
                    BusHolder.get().post(ReplaceFragmentAction(NetSuperFragment()))
                }
                holder.buttonOnlineStore.setOnClickListener {
                    BusHolder.get().post(ReplaceFragmentAction(OnlineStoreFragment()))
                }
                // Visibility is set in both branches because holders are reused and may carry a
                // previous binding's state.
                if (snsInstagramVisible) {
                    holder.buttonInstagram.visibility = View.VISIBLE
                    holder.buttonInstagram.setOnClickListener {
                        BusHolder.get().post(ReplaceFragmentAction(SnsFragment.newInstance(SnsUrl.TYPE_INSTAGRAM)))
                    }
                } else {
                    holder.buttonInstagram.visibility = View.GONE
                }
                if (snsTwitterVisible) {
                    holder.buttonTwitter.visibility = View.VISIBLE
                    holder.buttonTwitter.setOnClickListener {
                        BusHolder.get().post(ReplaceFragmentAction(SnsFragment.newInstance(SnsUrl.TYPE_TWITTER)))
                    }
                } else {
                    holder.buttonTwitter.visibility = View.GONE
                }
                if (snsFacebookVisible) {
                    holder.buttonFacebook.visibility = View.VISIBLE
                    holder.buttonFacebook.setOnClickListener {
                        BusHolder.get().post(ReplaceFragmentAction(SnsFragment.newInstance(SnsUrl.TYPE_FACEBOOK)))
                    }
                } else {
                    holder.buttonFacebook.visibility = View.GONE
                }
            }
        }

        /**
         * ViewHolder再利用処理
         * Glideの画像をキャンセル
         */
        override fun onViewRecycled(holder: ViewHolder) {
            // Clearing cancels any pending load and releases the image, so a reused holder does
            // not briefly show an old banner.
            super.onViewRecycled(holder)
            if (holder is ImageItemViewHolder) {
                Glide.with(holder.image).clear(holder.image)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Position topImages.size is the footer, matching the +1 in getItemCount.
            return if (position == topImages.size) {
                // topImages.size番目は常にフッター領域
                VIEW_TYPE_FOOTER
            } else VIEW_TYPE_ITEM_IMAGE
        }

        companion object {
            /**
             * 広告画像一覧のアイテム
             */
            const val VIEW_TYPE_ITEM_IMAGE = 0

            /**
             * リストのフッター領域
             */
            const val VIEW_TYPE_FOOTER = 1
        }
    }

    /**
     * Posted by the banner row and handled by onTopImageClick.
     */
    data class ActionTopImageClick(val topImage: BannerImageCard)

    /**
     * Posted by news rows and the important-news layout, handled by onNewsClick.
     */
    data class ActionNewsClick(val news: News)

    /**
     * Carries no data; posting it makes onUpdateNewsBadgeCount recount unread news.
     */
    class ActionNewsBadge
}
