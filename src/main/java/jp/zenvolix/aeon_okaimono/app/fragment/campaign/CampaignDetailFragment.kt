/*
 * Shows the details of one campaign passed in the fragment arguments and lets the user enter it.
 * onCreateView reads the campaign and hands it to updateView, which chooses among four progress
 * layouts by purchase-condition kind and by whether the remaining amount or count is zero.
 * updateView also sets the entry button's state and label, then delegates to updateLayoutEntered
 * and updateLayoutBorderCampaign. updateLayoutBorderCampaign sets borderCampaignFlg, which
 * updateView reads right afterwards, so that call must come before the flag check. entryCampaign
 * either opens an external entry site with the member's app id added, or posts the entry on an IO
 * coroutine, refetches the campaign, writes it back into the arguments, redraws the view and shows
 * one completion dialog.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.campaign

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.braze.Braze
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompleteDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompleteLotteryDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompletePrizeDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryPrizeDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryPrizeLotteryDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.view.RoundProgressBar
import jp.zenvolix.aeon_okaimono.viewmodel.CampaignViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.CampaignEntryRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Campaign
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The campaign in the arguments bundle is the single source of data for this screen, and
 * entryCampaign replaces it after a successful refetch.
 */
class CampaignDetailFragment : BaseFragment() {

    companion object {
        const val ARG_CAMPAIGN = "campaign"

        /**
         * Stores the campaign as a Serializable under ARG_CAMPAIGN. onCreateView and entryCampaign
         * both read it back with requireArguments and a non-null cast, so an instance created
         * without this factory throws when its view is first built.
         */
        fun newInstance(campaign: Campaign): CampaignDetailFragment {
            return CampaignDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_CAMPAIGN, campaign)
                }
            }
        }
    }

    override fun getTransitionStyle(): TransitionStyle {
        return TransitionStyle.SLIDE_UP
    }

    override fun getActiveNavigation(): MainActivity.NavigationItem {
        return MainActivity.NavigationItem.CAMPAIGN
    }

    /**
     * Only updateLayoutBorderCampaign sets this, and only to true. Once a border-type campaign has
     * been drawn, every later updateView call on this instance hides the round progress bar.
     */
    private var borderCampaignFlg: Boolean = false
    /**
     * Entry work runs in this IO-dispatched scope and switches to Dispatchers.Main for dialogs,
     * view updates and starting activities.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_campaign_detail, container, false)

        // Reads the current argument copy. After a refreshed campaign has been written back by
        // entryCampaign, a recreated view shows that refreshed copy rather than the one given to
        // newInstance.
        val campaign = requireArguments().getSerializable(ARG_CAMPAIGN) as Campaign
        updateView(view, campaign)

        view.findViewById<View>(R.id.button_close).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // BrazeInAppMessageManager is a process-wide singleton, so this replaces any custom
        // listener registered elsewhere each time this view is created.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())

        return view
    }

    /**
     * Called from onCreateView and again on the main thread after an entry, with the refetched
     * campaign. Each branch explicitly sets the visibility of all four progress layouts, so a
     * redraw does not leave a layout from the previous state showing.
     */
    fun updateView(view: View, campaign: Campaign) {
        // 画像
        val imageView = view.findViewById<ImageView>(R.id.image)
        // SIZE_ORIGINAL loads the image at its source size instead of scaling it to the
        // ImageView.
        Glide.with(imageView)
            .load(campaign.image)
            .override(Target.SIZE_ORIGINAL)
            .into(imageView)

        val layoutPurchaseCondition = view.findViewById<View>(R.id.layout_purchase_condition)
        val layoutNotAchieved = view.findViewById<View>(R.id.layout_not_achieved) // 未達成
        val layoutNotAchievedOneItem = view.findViewById<View>(R.id.layout_not_achieved_one_item) // 1個未達成
        val textNotAchievedUnit = view.findViewById<TextView>(R.id.text_not_achieved_unit)
        val textPurchaseAfter = view.findViewById<TextView>(R.id.text_purchase_after)
        val textPurchaseAfterOneItem = view.findViewById<TextView>(R.id.text_purchase_after_one_item)
        val layoutAchieved = view.findViewById<View>(R.id.layout_achieved) // 達成済み
        val textAchievedUnit = view.findViewById<TextView>(R.id.text_achieved_unit)
        val textPurchaseTotal = view.findViewById<TextView>(R.id.text_purchase_total)
        val progress = view.findViewById<RoundProgressBar>(R.id.progress)
        val layoutNotAchievedBorder = view.findViewById<View>(R.id.layout_not_achieved_border) // 未達成（ボーダータイプ）
        // ボーダータイプ未達成用
        val textConditionAmountNum = view.findViewById<TextView>(R.id.text_condition_amount_num)
        val textConditionAmountUnit = view.findViewById<TextView>(R.id.text_condition_amount_unit)
        val textAchieved = view.findViewById<TextView>(R.id.text_achieved)
        val textBorderUnit = view.findViewById<TextView>(R.id.text_border_unit)

        // [購入条件]
        if (campaign.hasPurchaseCondition()) {
            if (campaign.hasPurchaseConditionAmount()) {
                // [購入金額]
                val afterAmount = campaign.afterAmount
                // && binds tighter than ||, so this reads (afterAmount is 0) OR entry limit
                // reached. For example, afterAmount 0 shows the achieved layout with
                // totalBuyAmount in yen, while afterAmount 1500 shows 1500 in the not-achieved
                // layout. If afterAmount is null and the limit is not reached, the not-achieved
                // branch runs and toString on the null Int prints "null".
                if (afterAmount != null && afterAmount == 0 || campaign.isReachedEntryLimit()) {
                    // 達成済み - 表示数 ＝ 0
                    layoutAchieved.visibility = View.VISIBLE
                    layoutNotAchieved.visibility = View.GONE
                    layoutNotAchievedOneItem.visibility = View.GONE
                    layoutNotAchievedBorder.visibility = View.GONE

                    textAchievedUnit.text = getString(R.string.label_yen)
                    // The achieved layout shows the accumulated total bought, not the remaining
                    // amount, which is zero here.
                    textPurchaseTotal.text = campaign.totalBuyAmount.toString()
                } else {
                    // 未達成
                    layoutAchieved.visibility = View.GONE
                    layoutNotAchieved.visibility = View.VISIBLE
                    layoutNotAchievedOneItem.visibility = View.GONE
                    layoutNotAchievedBorder.visibility = View.GONE

                    textNotAchievedUnit.text = getString(R.string.label_yen)
                    textPurchaseAfter.text = campaign.afterAmount.toString()
                }

            } else if (campaign.hasPurchaseConditionNum()) {
                // [購入点数]
                val afterNum = campaign.afterNum
                // Same rule as the amount case, applied to item counts: either zero items remain
                // or the entry limit has been reached.
                if (afterNum != null && afterNum == 0 || campaign.isReachedEntryLimit()) {
                    // 達成済み - 表示数 ＝ 0
                    layoutAchieved.visibility = View.VISIBLE
                    layoutNotAchieved.visibility = View.GONE
                    layoutNotAchievedOneItem.visibility = View.GONE
                    layoutNotAchievedBorder.visibility = View.GONE

                    textAchievedUnit.text = getString(R.string.label_purchase_num)
                    textPurchaseTotal.text = campaign.totalBuyNum.toString()
                } else {
                    // 未達成
                    val isBuyNumZero = (campaign.buyNum != null && campaign.buyNum == 0)
                    // The one-item layout is used only when exactly one item remains and nothing
                    // has been bought yet. For example, afterNum 1 with buyNum 0 picks it, but
                    // afterNum 1 with buyNum 2, or afterNum 3 with buyNum 0, falls to the general
                    // not-achieved layout.
                    if (afterNum != null && afterNum == 1 && isBuyNumZero) {
                        // 1個未達成 - 表示内容が異なるため専用のレイアウトを使用
                        layoutAchieved.visibility = View.GONE
                        layoutNotAchieved.visibility = View.GONE
                        layoutNotAchievedOneItem.visibility = View.VISIBLE
                        layoutNotAchievedBorder.visibility = View.GONE

                        textNotAchievedUnit.text = getString(R.string.label_purchase_num)
                        textPurchaseAfterOneItem.text = campaign.afterNum.toString()
                    } else {
                        layoutAchieved.visibility = View.GONE
                        layoutNotAchieved.visibility = View.VISIBLE
                        layoutNotAchievedOneItem.visibility = View.GONE
                        layoutNotAchievedBorder.visibility = View.GONE

                        textNotAchievedUnit.text = getString(R.string.label_purchase_num)
                        textPurchaseAfter.text = campaign.afterNum.toString()
                    }
                }
            } else if (campaign.hasPurchaseConditionBorder()) {
                // Border campaigns are split into amount and count kinds. If neither matches, no
                // layout visibility is changed in this branch.
                if (campaign.hasPurchaseConditionBorderAmount()) {
                    // [ボーダー型、金額]
                    val afterAmount = campaign.afterAmount
                    if (afterAmount != null && afterAmount == 0 || campaign.isReachedEntryLimit()) {
                        // 達成済み - 表示数 ＝ 0
                        layoutAchieved.visibility = View.VISIBLE
                        layoutNotAchieved.visibility = View.GONE
                        layoutNotAchievedOneItem.visibility = View.GONE
                        layoutNotAchievedBorder.visibility = View.GONE

                        textAchievedUnit.text = getString(R.string.label_yen)
                        textPurchaseTotal.text = campaign.totalBuyAmount.toString()
                    } else {
                        // 未達成
                        layoutAchieved.visibility = View.GONE
                        layoutNotAchieved.visibility = View.GONE
                        layoutNotAchievedOneItem.visibility = View.GONE
                        layoutNotAchievedBorder.visibility = View.VISIBLE

                        // The border amount case uses a different caption string from the border
                        // count case at the matching step below, while both share the same number
                        // and unit views.
                        textBorderUnit.text = getString(R.string.label_campaign_state_border_not_reached2)
                        textConditionAmountUnit.text = getString(R.string.label_yen)
                        textConditionAmountNum.text = campaign.afterAmount.toString()
                    }
                } else if (campaign.hasPurchaseConditionBorderNum()) {
                    // [ボーダー型、点数]
                    val afterNum = campaign.afterNum
                    if (afterNum != null && afterNum == 0 || campaign.isReachedEntryLimit()) {
                        // 達成済み - 表示数 ＝ 0
                        layoutAchieved.visibility = View.VISIBLE
                        layoutNotAchieved.visibility = View.GONE
                        layoutNotAchievedOneItem.visibility = View.GONE
                        layoutNotAchievedBorder.visibility = View.GONE

                        textAchievedUnit.text = getString(R.string.label_purchase_num)
                        textPurchaseTotal.text = campaign.totalBuyNum.toString()
                    } else {
                        // 未達成
                        layoutAchieved.visibility = View.GONE
                        layoutNotAchieved.visibility = View.GONE
                        layoutNotAchievedOneItem.visibility = View.GONE
                        layoutNotAchievedBorder.visibility = View.VISIBLE

                        // Count variant of the border layout: the caption string differs from the
                        // amount case, and the unit is the purchase-count label.
                        textBorderUnit.text = getString(R.string.label_campaign_state_border_not_reached3)
                        textConditionAmountUnit.text = getString(R.string.label_purchase_num)
                        textConditionAmountNum.text = campaign.afterNum.toString()
                    }
                }
            }

            // 達成済みプログレス
            progress.progress = campaign.progress ?: 0

        } else {
            // Campaigns without any purchase condition hide the whole purchase-condition section
            // and skip the progress value entirely.
            layoutPurchaseCondition.visibility = View.GONE
        }

        // 応募ボタン
        val buttonEntry = view.findViewById<Button>(R.id.button_entry)
        // The listener is attached unconditionally, but a disabled Button does not deliver clicks.
        // This means entryCampaign runs only while the last drawn entryState was CAN_APPLY.
        buttonEntry.setOnClickListener { entryCampaign() }

        // 応募可能か判定
        if (campaign.entryState == Campaign.EntryState.CAN_APPLY) {
            buttonEntry.isEnabled = true
            // 達成済み（応募可能数）
            textAchieved.visibility = View.VISIBLE
            // A null entryPossibleCount is shown as 1. entryCampaign applies the same default, so
            // the label and the completion dialogs agree.
            val entryPossibleCount = campaign.entryPossibleCount ?: 1
            textAchieved.text = getString(R.string.label_campaign_achieved_entried, entryPossibleCount)
        } else {
            buttonEntry.isEnabled = false
            // 達成済み
            textAchieved.visibility = View.GONE
        }
        // 応募ボタンのラベルを設定
        if (campaign.lotteryType != Campaign.LotteryType.EXTERNAL_SITE) {
            // 外部リンク以外
            if (campaign.entryState == Campaign.EntryState.ENTERED) {
                // For non-external campaigns, only ENTERED gets the entered label, and every other
                // state, including disabled ones, shows the normal entry label. External-site
                // campaigns always get their own label whatever the state.
                buttonEntry.text = getString(R.string.button_campaign_entered)
            } else {
                buttonEntry.text = getString(R.string.button_campaign_entry)
            }
        } else {
            // 外部リンク
            buttonEntry.text = getString(R.string.button_campaign_entry_external_site)
        }

        // 応募済み
        updateLayoutEntered(view, campaign)

        // ボーダータイプ（プログレスと履歴）
        updateLayoutBorderCampaign(view, campaign)

        // ボーダータイプの場合はプログレスバーを非表示に
        if (borderCampaignFlg) {
            // This relies on updateLayoutBorderCampaign having just run and set the flag; moving
            // this check above that call would leave the bar visible for border campaigns on the
            // first draw.
            progress.visibility = View.GONE
        }

        // 説明文
        val webView = view.findViewById<WebView>(R.id.webview)
        // The non-null assertion throws if the campaign has no description. With a null base URL
        // the HTML has no site origin to resolve relative links against.
        webView.loadDataWithBaseURL(null, campaign.description!!, "text/html", "utf-8", null)
        // A fully transparent ARGB color lets the fragment background show behind the HTML.
        webView.setBackgroundColor(0x00000000)
        webView.settings.setDefaultFontSize(14)
    }

    /**
     * A null enteredCount counts as 0 and hides the section. For example, enteredCount 3 shows the
     * section with the label formatted with 3.
     */
    private fun updateLayoutEntered(view: View, campaign: Campaign) {
        val layoutEntered = view.findViewById<View>(R.id.layout_entered)
        val textEnteredCount = view.findViewById<TextView>(R.id.text_entered_count)

        if ((campaign.enteredCount ?: 0) > 0) {
            layoutEntered.visibility = View.VISIBLE
            textEnteredCount.text = getString(R.string.label_campaign_n_entered, campaign.enteredCount)
        } else {
            layoutEntered.visibility = View.GONE
        }
    }

    /**
     * A null history is treated as empty. Only the first three entries are shown, in list order,
     * and any further entries are ignored.
     */
    private fun updateLayoutBorderCampaign(view: View, campaign: Campaign) {
        val purchaseHistory = campaign.purchaseHistory ?: emptyList()

        val layoutPurchaseHistory = view.findViewById<View>(R.id.layout_purchase_history)
        val textPurchaseHistory1 = view.findViewById<TextView>(R.id.text_purchase_history1)
        val textPurchaseHistory2 = view.findViewById<TextView>(R.id.text_purchase_history2)
        val textPurchaseHistory3 = view.findViewById<TextView>(R.id.text_purchase_history3)
        val textProgressDesc = view.findViewById<TextView>(R.id.text_progress_desc)
        val textBorderProgressDesc = view.findViewById<TextView>(R.id.text_border_progress_desc)

        if (campaign.hasPurchaseConditionBorder()) {
            if (purchaseHistory.isNotEmpty()) {
                // 購入履歴表示あり
                val readFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)
                // Dates arrive as yyyy-MM-dd and are rewritten with the app's format_date_2d
                // pattern. A processDate in another format makes parse throw ParseException, which
                // is not caught here.
                val writeFormat = SimpleDateFormat(getString(R.string.format_date_2d), Locale.JAPAN)

                val date1 = readFormat.parse(purchaseHistory.first().processDate)
                layoutPurchaseHistory.visibility = View.VISIBLE
                textPurchaseHistory1.text = writeFormat.format(date1) + " " + purchaseHistory.first().purchaseText
                // Lines two and three are hidden first and re-shown only when the list is long
                // enough. For example, a list of two shows lines one and two and hides line three,
                // even if an earlier draw had filled it.
                textPurchaseHistory2.visibility = View.GONE
                textPurchaseHistory3.visibility = View.GONE

                if (purchaseHistory.size > 1) {
                    val date2 = readFormat.parse(purchaseHistory[1].processDate)
                    textPurchaseHistory2.text = writeFormat.format(date2) + " " + purchaseHistory[1].purchaseText
                    textPurchaseHistory2.visibility = View.VISIBLE

                    if (purchaseHistory.size > 2) {
                        val date3 = readFormat.parse(purchaseHistory[2].processDate)
                        textPurchaseHistory3.text = writeFormat.format(date3) + " " + purchaseHistory[2].purchaseText
                        textPurchaseHistory3.visibility = View.VISIBLE
                    }
                }
            } else {
                // 購入履歴なし
                layoutPurchaseHistory.visibility = View.GONE
            }
            // The flag is set for every border campaign, whether or not any history was shown.
            borderCampaignFlg = true
            textProgressDesc.visibility = View.GONE
            textBorderProgressDesc.visibility = View.VISIBLE

        } else {
            // Non-border campaigns show the standard progress description and no purchase history.
            layoutPurchaseHistory.visibility = View.GONE
            textProgressDesc.visibility = View.VISIBLE
            textBorderProgressDesc.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with unregister in onPause, so this fragment is registered on the bus only while
        // it is resumed.
        BusHolder.get().register(this)
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)
    }

    /**
     * The campaign is a var because the coroutine below swaps in the refetched copy before
     * redrawing and choosing a dialog.
     */
    private fun entryCampaign() {
        var campaign = requireArguments().getSerializable(ARG_CAMPAIGN) as Campaign

        // 外部リンクの場合
        campaign.lotteryType?.let { type ->
            if (type == Campaign.LotteryType.EXTERNAL_SITE) {
                // let is inline, so the return below exits entryCampaign itself. External-site
                // campaigns never reach the API entry or the Braze event, and a null entrySiteUrl
                // means the tap does nothing.
                campaign.entrySiteUrl?.let { siteUrl ->
                    scope.launch {
                        val db = AppDatabase.getDatabase(requireContext())
                        // With no stored member, the coroutine ends quietly and no browser is
                        // opened.
                        val member = db.memberDao().load() ?: return@launch

                        // URLにアプリIDを追加
                        val url = Campaign.appendAppIdToEntryUrl(siteUrl, member.appId)
                        // Starting the activity is moved to the main dispatcher, while the
                        // database read above stays on IO.
                        withContext(Dispatchers.Main) {
                            // URLを開く
                            val intent = Intent(Intent.ACTION_VIEW, url)
                            startActivity(intent)
                        }
                    }
                }
                return
            }
        }

        // Order matters here: the progress dialog is shown on main first, the network calls run on
        // IO, and the single main block at the end dismisses it before updating the view.
        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }

            val client = WebAPIClient.get(requireContext())

            // エントリーリクエスト
            val campaignEntryRequest = CampaignEntryRequest()
            // The entry is identified by the campaign id and course id from the pre-refresh
            // campaign.
            campaignEntryRequest.campaign_id = campaign.campaignId
            campaignEntryRequest.course_id = campaign.courseId

            // 応募可能数
            val entryPossibleCount = campaign.entryPossibleCount ?: 1

            // エントリー
            val campaignEntryResult = client.campaignEntry(campaignEntryRequest)

            // キャンペーン情報の再取得
            val result = client.campaignStocks(campaign.campaignId)
            // The refresh below replaces campaign, but entryPossibleCount was read before it, so
            // the completion dialogs get the pre-entry entry-possible count.
            val campaigns = result.campaigns
            // If the refetch returns a null or empty list, the old campaign is kept and redrawn.
            // Otherwise its first element is written back into the arguments, so later taps and
            // recreated views use it.
            if (!campaigns.isNullOrEmpty()) {
                campaign = campaigns[0]
                requireArguments().putSerializable(ARG_CAMPAIGN, campaign)
            }

            // キャンペーン一覧を更新
            val viewModel: CampaignViewModel by activityViewModels()
            // The ViewModel is scoped to the activity, so these calls act on the same instance
            // that other fragments obtain from it with activityViewModels.
            viewModel.invalidateCampaigns()
            viewModel.confirmNewCampaigns()

            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                // If the view was destroyed while the requests ran, the redraw is skipped but a
                // completion dialog is still shown.
                view?.let {
                    updateView(it, campaign)
                }

                // The dialog is chosen from the refetched campaign's conditions and the entry
                // result's spcouponId, where only a non-null, non-zero id counts as set.
                val spcouponId = campaignEntryResult.spcouponId

                // 同時当選
                if (campaign.hasPurchasePrizeAll()) {
                    // For example, a prize-all campaign with spcouponId 5 gets the prize dialog,
                    // while one with null or 0 gets the lottery dialog. Both receive the pre-entry
                    // entryPossibleCount.
                    if (spcouponId != null && spcouponId != 0) {
                        CampaignEntryCompletePrizeDialog.newInstance(entryPossibleCount)
                            .show(parentFragmentManager, "CampaignEntryCompletePrizeDialog")
                    } else {
                        CampaignEntryCompleteLotteryDialog.newInstance(entryPossibleCount)
                            .show(parentFragmentManager, "CampaignEntryCompleteLotteryDialog")
                    }

                // 購入応募型
                } else if (campaign.hasPurchasePrizeLottery()) {
                    // Purchase-lottery campaigns always get this dialog, whatever spcouponId
                    // holds.
                    CampaignEntryCompleteDialog.newInstance(entryPossibleCount)
                        .show(parentFragmentManager, "CampaignEntryCompleteDialog")

                } else {
                    // 常時当選応募型
                    if (campaign.lotteryType == Campaign.LotteryType.UNCONDITIONAL_ALL) {
                        // Only UNCONDITIONAL_ALL campaigns look at spcouponId here. A set id shows
                        // the prize dialog and anything else shows the prize-lottery dialog.
                        if (spcouponId != null && spcouponId != 0) {
                            CampaignEntryPrizeDialog().show(parentFragmentManager, "CampaignEntryPrizeDialog")
                        } else {
                            CampaignEntryPrizeLotteryDialog().show(parentFragmentManager, "CampaignEntryPrizeLotteryDialog")
                        }

                    // 応募のみ
                    } else {
                        // Any other lottery type falls back to the prize-lottery dialog.
                        CampaignEntryPrizeLotteryDialog().show(parentFragmentManager, "CampaignEntryPrizeLotteryDialog")
                    }
                }
            }
        }

        // This runs as soon as the coroutine has been launched, without waiting for its result, so
        // the event is logged on every non-external tap even if the entry request later fails.
        val properties = BrazeProperties()
        properties.addProperty("キャンペーンID", campaign.campaignId)
        Braze.getInstance(requireContext()).logCustomEvent("キャンペーン応募(キャンペーン詳細画面)", properties)
    }
}
