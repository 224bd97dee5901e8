/*
 * Shows a scrolling list of campaigns, loaded through the activity-scoped CampaignViewModel, and
 * handles entry into them. Each resume registers the fragment on the BusHolder event bus and
 * reloads the list on an IO coroutine. It then switches to the main thread to fill the adapter,
 * restore the saved scroll position, toggle the empty view and reset the campaign badge. Each
 * pause unregisters from the bus, saves the scroll state and logs the ids the adapter has shown.
 * The adapter's entry button posts ActionCampaignEntry, which onEnterCampaignEntry handles by
 * calling the entry API and showing a completion dialog, or by opening an external entry site.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.campaign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braze.Braze
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.squareup.otto.Subscribe
import java.text.SimpleDateFormat
import java.util.Locale
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompleteDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompleteLotteryDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompletePrizeDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryPrizeDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryPrizeLotteryDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.CampaignViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.CampaignEntryRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Campaign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampaignListFragment : BaseFragment() {
    companion object {
        /**
         * Bundle key for a campaign to open in detail after loading; newInstance leaves the
         * arguments null when no id is given, so startDetailIfNeeded then opens nothing.
         */
        const val ARG_CAMPAIGN_ID = "campaignId"

        fun newInstance(campaignId : Int? = null) : CampaignListFragment {
            val fragment = CampaignListFragment()
            campaignId?.let {
                val bundle = Bundle()
                bundle.putInt(ARG_CAMPAIGN_ID, it)
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    /**
     * Coroutines launched here start on the IO dispatcher, and each one switches to
     * Dispatchers.Main before touching views or dialogs.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    lateinit var recyclerView : RecyclerView
    lateinit var adapter : CampaignAdapter
    /**
     * Set in onPause and applied once after the next load, then cleared, so later reloads (such as
     * the one after an entry) don't jump back to an old position.
     */
    var recyclerViewState : Parcelable? = null

    override fun getActiveNavigation(): MainActivity.NavigationItem {
        return MainActivity.NavigationItem.CAMPAIGN
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_campaign_list, container, false)
        recyclerView = view.findViewById(R.id.recyclerview)
        adapter = CampaignAdapter(requireContext())
        val layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        Braze.getInstance(requireContext()).logCustomEvent("キャンペーン画面遷移")

        // Replaces the global in-app message listener each time this view is created.
        BrazeInAppMessageManager.getInstance().customInAppMessageManagerListener = CustomListenerDisplayNow()

        return view
    }

    override fun onResume() {
        super.onResume()

        // Registering only between onResume and onPause means the fragment receives
        // ActionCampaignEntry events only while it is resumed.
        BusHolder.get().register(this)

        // Reloads on every resume, so returning from a detail screen shows current entry states.
        loadCampaigns()
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)

        // Captured here because the views and layout manager may be discarded before the fragment
        // comes back.
        recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()

        // Joins every id the adapter has bound since it was created with '|' separators, then
        // trims trailing '|'; e.g. ids [3, 7] give "3|7|", the loop steps back from the last '|'
        // to '7' and keeps "3|7". A null id is written as "null". With no ids the string stays
        // empty and the loop is skipped.
        var dispCampaignIds = ""
        for (campaign_id in adapter.dispCamapaignIds) {
            dispCampaignIds += "${campaign_id}|"
        }
        if (dispCampaignIds != "") {
            var lastIndex: Int? = dispCampaignIds.lastIndex
            // lastIndex becomes null instead of going negative, which ends the loop at the start
            // of the string.
            while (lastIndex != null && lastIndex >= 0) {
                if (dispCampaignIds[lastIndex] != '|') {
                    dispCampaignIds = dispCampaignIds.subSequence(0, lastIndex + 1).toString()
                    break;
                }
                lastIndex = if (lastIndex > 0) lastIndex - 1 else null
            }
        }

        val brazeProperties = BrazeProperties()
        brazeProperties.addProperty("キャンペーンIDS",dispCampaignIds)
        Braze.getInstance(requireContext()).logCustomEvent("キャンペーン一覧閲覧 ",brazeProperties)
    }

    private fun loadCampaigns() {
        scope.launch {
            withContext(Dispatchers.Main) {
                showLoadingLayer()
            }

            // Activity-scoped, so the cached campaign list is shared with other fragments of the
            // same activity; getCampaigns runs here on the IO dispatcher.
            val campaignViewModel : CampaignViewModel by activityViewModels()
            val campaigns = campaignViewModel.getCampaigns()
            campaignViewModel.confirmNewCampaigns()
            withContext(Dispatchers.Main) {
                // The setter calls notifyDataSetChanged, so the list redraws right away.
                adapter.campaigns = campaigns

                // Must follow the assignment above because it searches adapter.campaigns.
                startDetailIfNeeded()

                // Restored only after the data is set, so the layout manager has items to scroll
                // to.
                recyclerViewState?.let {
                    recyclerView.layoutManager?.onRestoreInstanceState(it)
                    recyclerViewState = null
                }

                updateEmptyView()

                hideLoadingLayer()

                // Resets the campaign badge count to 0 once the list has been shown.
                BusHolder.get().post(MainActivity.UpdateBadgeCountAction(MainActivity.UpdateBadgeCountAction.Type.CAMPAIGN, 0))
            }
        }
    }

    /**
     * Opens the detail of the campaign given in the arguments. A missing key reads as -1 and does
     * nothing. If the id is not in the loaded list, the argument is kept and the next load tries
     * again. Removing the key after posting makes the detail open only once, so coming back to the
     * list doesn't reopen it.
     */
    private fun startDetailIfNeeded() {
        val arguments = arguments ?: return
        val campaignId = arguments.getInt(ARG_CAMPAIGN_ID, -1)
        if (campaignId == -1) {
            return
        }
        val campaign = adapter.campaigns.firstOrNull {
            it.campaignId == campaignId
        } ?: return

        val campaignDetailFragment = CampaignDetailFragment.newInstance(campaign)
        BusHolder.get().post(ReplaceFragmentAction(campaignDetailFragment))

        arguments.remove(ARG_CAMPAIGN_ID)
    }

    private fun updateEmptyView() {
        // The view can be gone if it was destroyed while the load coroutine was running.
        val rootView = view ?: return
        val layoutEmpty = rootView.findViewById<View>(R.id.layout_empty)
        if (adapter.campaigns.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
        }
        else {
            layoutEmpty.visibility = View.GONE
        }
    }

    /**
     * Otto subscriber for the adapter's entry button. Non-external campaigns are entered through
     * the API on the IO scope, the list is then reloaded and a result dialog is picked.
     * External-site campaigns open the entry URL in a browser with the member's app id appended.
     */
    @Subscribe
    fun onEnterCampaignEntry(action : ActionCampaignEntry) {
        val campaign = action.campaign
        if (campaign.lotteryType != Campaign.LotteryType.EXTERNAL_SITE) {
            // 通常のキャンペーン

            scope.launch {
                withContext(Dispatchers.Main) {
                    showProgressDialog()
                }

                val api = WebAPIClient.get(requireContext())
                val campaignEntryRequest = CampaignEntryRequest()
                campaignEntryRequest.campaign_id = campaign.campaignId
                campaignEntryRequest.course_id = campaign.courseId
                val response = api.campaignEntry(campaignEntryRequest)

                val campaignViewModel : CampaignViewModel by activityViewModels()
                // Invalidated before loadCampaigns below so the reload fetches the new entry state
                // instead of a cached list.
                campaignViewModel.invalidateCampaigns()
                campaignViewModel.confirmNewCampaigns()

                withContext(Dispatchers.Main) {
                    dismissProgressDialog()

                    loadCampaigns()

                    // spcouponId null and 0 both count as "no coupon". For example, with
                    // hasPurchasePrizeAll a value of 0 shows the lottery-complete dialog and 5
                    // shows the prize dialog. A null entryPossibleCount is passed as 1.
                    val spcouponId = response.spcouponId
                    if (campaign.hasPurchasePrizeAll()) {
                        if (spcouponId == null || spcouponId == 0) {
                            val dialog = CampaignEntryCompleteLotteryDialog.newInstance(campaign.entryPossibleCount ?: 1)
                            dialog.show(parentFragmentManager, "CampaignEntryCompleteLotteryDialog")
                        }
                        else {
                            val dialog = CampaignEntryCompletePrizeDialog.newInstance(campaign.entryPossibleCount ?: 1)
                            dialog.show(parentFragmentManager, "CampaignEntryCompletePrizeDialog")
                        }
                    }
                    else if (campaign.hasPurchasePrizeLottery()) {
                        val dialog = CampaignEntryCompleteDialog.newInstance(campaign.entryPossibleCount ?: 1)
                        dialog.show(parentFragmentManager, "CampaignEntryCompleteDialog")
                    }
                    else {
                        // Only UNCONDITIONAL_ALL looks at the coupon; every other lottery type
                        // shows the lottery-waiting dialog.
                        if (campaign.lotteryType == Campaign.LotteryType.UNCONDITIONAL_ALL) {
                            if (spcouponId != null && spcouponId != 0) {

                                // クーポンを取得済みの場合、景品ダイアログを表示
                                val prizeDialog = CampaignEntryPrizeDialog()
                                prizeDialog.show(parentFragmentManager, "CampaignEntryPrizeDialog")
                            } else {

                                // 抽選待ちの場合は抽選待ち説明ダイアログを表示
                                val prizeDialog = CampaignEntryPrizeLotteryDialog()
                                prizeDialog.show(parentFragmentManager, "CampaignEntryPrizeLotteryDialog")
                            }
                        }
                        else {
                            val dialog = CampaignEntryPrizeLotteryDialog()
                            dialog.show(parentFragmentManager, "CampaignEntryPrizeLotteryDialog")
                        }
                    }
                }
            }

            // Logged as soon as the coroutine is launched, before the API responds and whether or
            // not the entry succeeds.
            val brazeProperties = BrazeProperties()
            brazeProperties.addProperty("キャンペーンID",campaign.campaignId)
            Braze.getInstance(requireContext()).logCustomEvent("キャンペーン応募(キャンペーン一覧画面)",brazeProperties)
        }
        else {
            // 外部サイトへ遷移するキャンペーン
            campaign.entrySiteUrl?.let { siteUrl ->
                scope.launch {
                    val db = AppDatabase.getDatabase(requireContext())
                    // With no stored member the coroutine ends quietly and no browser opens.
                    val member = db.memberDao().load() ?: return@launch
                    val uri = Campaign.appendAppIdToEntryUrl(siteUrl, member.appId)
                    withContext(Dispatchers.Main) {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Binds campaigns to list rows and records which campaign ids have been bound, for the
     * fragment's onPause event.
     */
    class CampaignAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        /**
         * Ids in first-bind order; the indexOf check in onBindViewHolder keeps each id once. The
         * list is never cleared, so it grows across reloads until a new adapter is created in
         * onCreateView.
         */
        public val dispCamapaignIds = ArrayList<Int?>()

        var campaigns = listOf<Campaign>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Built once from a string resource with the Japanese locale, and used for the entry-start
         * date.
         */
        private val dateFormat = SimpleDateFormat(context.getString(R.string.format_date_mdw), Locale.JAPAN)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.listitem_campaign, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return campaigns.size
        }

        fun getItem(position: Int): Campaign? {
            // Returns null past the end; onBindViewHolder then leaves the row untouched.
            return if (position >= campaigns.size) { null } else campaigns[position]
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val campaign = getItem(position) ?: return

            // Loads at the image's original size; onViewRecycled clears the request.
            Glide.with(holder.image)
                .load(campaign.image)
                .placeholder(R.drawable.placeholder_campaign)
                .transition(DrawableTransitionOptions().transition(R.anim.image_fade_in))
                .override(Target.SIZE_ORIGINAL)
                .into(holder.image)

            val brazeProperties = BrazeProperties()
            // Logged on every bind, so scrolling rows back into view logs the event again.
            Braze.getInstance(context).logCustomEvent("キャンペーン一覧閲覧",brazeProperties)

            if (!TextUtils.isEmpty(campaign.subinfo)) {
                holder.textSubinfo.text = campaign.subinfo
                holder.textSubinfo.visibility = View.VISIBLE
            }
            else {
                holder.textSubinfo.visibility = View.GONE
            }

            // The entry-term label shows only before the entry period and only when a start
            // datetime exists.
            if (campaign.entryState != Campaign.EntryState.TERM_BEFORE) {
                holder.textEntryTerm.visibility = View.GONE
            }
            else if (campaign.entryDatetimeS != null) {
                holder.textEntryTerm.text = context.getString(R.string.label_campaign_entry_term, dateFormat.format(campaign.entryDatetimeS))
                holder.textEntryTerm.visibility = View.VISIBLE
            }
            else {
                holder.textEntryTerm.visibility = View.GONE
            }

            // The container is shown when any of its parts is visible: a purchase amount, a
            // purchase count, or an entered count above 0. The amount takes precedence over the
            // count.
            var hasPurchaseEnteredPart = false
            if (campaign.hasPurchaseConditionAmount()) {
                holder.layoutPurchaseAmount.visibility = View.VISIBLE
                holder.layoutPurchaseNum.visibility = View.GONE
                holder.textPurchaseAmount.text = "${campaign.totalBuyAmount}"
                hasPurchaseEnteredPart = true
            }
            else if (campaign.hasPurchaseConditionNum()) {
                holder.layoutPurchaseAmount.visibility = View.GONE
                holder.layoutPurchaseNum.visibility = View.VISIBLE
                holder.textPurchaseNum.text = "${campaign.totalBuyNum}"
                hasPurchaseEnteredPart = true
            }
            else {
                holder.layoutPurchaseAmount.visibility = View.GONE
                holder.layoutPurchaseNum.visibility = View.GONE
            }

            // A null entered count and a count of 0 both hide the label.
            if (campaign.enteredCount != null) {
                if (campaign.enteredCount!! > 0) {
                    holder.textEntered.text = context.getString(R.string.label_campaign_n_entered, campaign.enteredCount)
                    holder.textEntered.visibility = View.VISIBLE
                    hasPurchaseEnteredPart = true
                }
                else {
                    holder.textEntered.visibility = View.GONE
                }
            }
            else {
                holder.textEntered.visibility = View.GONE
            }

            if (hasPurchaseEnteredPart) {
                holder.layoutPurchaseEnteredContainer.visibility = View.VISIBLE
            }
            else {
                holder.layoutPurchaseEnteredContainer.visibility = View.GONE
            }

            holder.buttonShowDetail.setOnClickListener {
                val brazeProperties = BrazeProperties()
                brazeProperties.addProperty("キャンペーンID",campaign.campaignId)
                Braze.getInstance(context).logCustomEvent("キャンペーン詳細閲覧",brazeProperties)

                val campaignDetailFragment = CampaignDetailFragment.newInstance(campaign)
                BusHolder.get().post(ReplaceFragmentAction(campaignDetailFragment))
            }

            // The fragment handles this event in onEnterCampaignEntry while it is resumed.
            holder.buttonEntry.setOnClickListener {
                BusHolder.get().post(ActionCampaignEntry(campaign))
            }
            // Enabled only in CAN_APPLY. The "entered" label is used only for ENTERED, and
            // external-site campaigns always show the external-site label whatever their state.
            holder.buttonEntry.isEnabled = campaign.entryState == Campaign.EntryState.CAN_APPLY
            if (campaign.lotteryType != Campaign.LotteryType.EXTERNAL_SITE) {
                holder.buttonEntry.text = if (campaign.entryState != Campaign.EntryState.ENTERED) context.getString(R.string.button_campaign_entry) else context.getString(R.string.button_campaign_entered)
            }
            else {
                holder.buttonEntry.text = context.getString(R.string.button_campaign_entry_external_site)
            }

            if(dispCamapaignIds.indexOf(campaign.campaignId) == -1){
                dispCamapaignIds.add(campaign.campaignId)
            }

        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // Cancels any pending load and releases the bitmap so a reused row doesn't show the
            // previous campaign's image.
            Glide.with(holder.image).clear(holder.image)
        }

    }

    /**
     * Looks up each row's child views once, when the row is created, so binding doesn't search the
     * view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.image)
        val textSubinfo = itemView.findViewById<TextView>(R.id.text_subinfo)
        val textEntryTerm = itemView.findViewById<TextView>(R.id.text_entry_term)
        val layoutPurchaseEnteredContainer = itemView.findViewById<View>(R.id.layout_purchase_entered_container)
        val layoutPurchaseAmount = itemView.findViewById<View>(R.id.layout_purchase_amount)
        val textPurchaseAmount = itemView.findViewById<TextView>(R.id.text_purchase_amount)
        val layoutPurchaseNum = itemView.findViewById<View>(R.id.layout_purchase_num)
        val textPurchaseNum = itemView.findViewById<TextView>(R.id.text_purchase_num)
        val textEntered = itemView.findViewById<TextView>(R.id.text_entered)
        val buttonShowDetail = itemView.findViewById<View>(R.id.button_show_detail)
        val buttonEntry = itemView.findViewById<Button>(R.id.button_entry)
    }

    /**
     * Bus event carrying the campaign whose entry button was tapped.
     */
    data class ActionCampaignEntry(val campaign : Campaign)

}
