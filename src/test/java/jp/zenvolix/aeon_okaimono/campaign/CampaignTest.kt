/*
 * Tests the campaign tab against StubServer: the list of eight campaigns, entry from a row or from
 * a detail screen, which completion dialog an entry result opens, the external entry site, and the
 * campaign badge. Results are checked both on screen and in the server state from
 * "/_control/state" for the seeded member. The badge test seeds confirmed-campaign rows in the
 * database before launch, then expects opening the list to store one row for each server campaign.
 */
package jp.zenvolix.aeon_okaimono.campaign

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompleteDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompleteLotteryDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryCompletePrizeDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryPrizeDialog
import jp.zenvolix.aeon_okaimono.app.dialog.campaign.CampaignEntryPrizeLotteryDialog
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignListFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.view.RoundProgressBar
import jp.zenvolix.aeon_okaimono.dialog
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CampaignTest {

    /** Campaign tab -> list -> entry with its dialog; detail with progress and entry; external entry. */
    @Test
    fun campaignListDetailEntryAndExternalSite() {
        freshApp()
        val main = launchAsMember()
        main.findViewById<View>(R.id.button_navi_campaign).performClick()
        val list = openList(main)

        // 1001: purchase amount, everyone gets a coupon
        entryButton(list, 1001).performClick()
        // Campaign 1001's entry result opens the prize dialog with the one-unit completion title.
        val prize = dialog<CampaignEntryCompletePrizeDialog>(main)
        assertEquals("1口の応募が完了しました", prize.requireView().findViewById<TextView>(R.id.text_title).text.toString())
        prize.dismiss()
        // The server counts one entry for 1001 after the single click.
        assertEquals(1, serverCampaign(1001).getInt("entered_count"))
        // The label updates after the entry call returns, so it is polled on a freshly found row.
        waitUntil("the entered label") { entryButton(list, 1001).text == "応募済み" }

        // 1003: detail with its progress bar, then entry from there
        rowView(list, 1003).findViewById<View>(R.id.button_show_detail).performClick()
        // Opening the detail is asynchronous, so the container is polled until it holds the detail
        // fragment.
        waitUntil("the detail") { current(main) is CampaignDetailFragment }
        val detail = current(main).requireView()
        // 100 means the progress bar is full, matching the achieved text below.
        assertEquals(100, detail.findViewById<RoundProgressBar>(R.id.progress).progress)
        assertEquals("条件達成！2口応募できます", detail.findViewById<TextView>(R.id.text_achieved).text.toString())
        detail.findViewById<View>(R.id.button_entry).performClick()
        val complete = dialog<CampaignEntryCompleteDialog>(main)
        assertEquals("2口の応募が完了しました", complete.requireView().findViewById<TextView>(R.id.text_title).text.toString())
        // One entry counts both 口, and none is left to enter.
        assertEquals("2口応募済み", detail.findViewById<TextView>(R.id.text_entered_count).text.toString())
        assertEquals(2, serverCampaign(1003).getInt("entered_count"))
        // With both units entered, the entry button is disabled.
        assertEquals(false, detail.findViewById<View>(R.id.button_entry).isEnabled)
        complete.dismiss()

        // 1006: external site with the encoded app ID
        main.onBackPressed()
        // The list is opened again after going back, so a new RecyclerView is looked up instead of
        // reusing the old one.
        val list2 = openList(main)
        entryButton(list2, 1006).performClick()
        var started: Intent? = null
        // Each nextStartedActivity call takes one intent off the queue, so intents that are not
        // VIEW are skipped until the browser one comes.
        waitUntil("the browser") { started = shadowOf(main).nextStartedActivity; started?.action == Intent.ACTION_VIEW }
        val uri = started!!.data!!
        assertTrue(uri.toString(), uri.toString().startsWith("https://entry.example/photo-contest/?ex_entry_id="))
        // ex_entry_id must be exactly four digits of any value followed by the fixed digits in the
        // pattern.
        assertTrue(uri.toString(), Regex("\\d{4}004030200").matches(uri.getQueryParameter("ex_entry_id")!!))
    }

    /** Which entry result shows which dialog: lottery type and granted coupon (from the detail and from the list). */
    @Test
    fun entryResultPicksTheDialog() {
        freshApp()
        val main = launchAsMember()
        main.findViewById<View>(R.id.button_navi_campaign).performClick()
        // 1002: border count, everyone, no coupon (goods sent later); its detail shows the purchases, not the bar
        rowView(openList(main), 1002).findViewById<View>(R.id.button_show_detail).performClick()
        waitUntil("the detail") { current(main) is CampaignDetailFragment }
        val detail = current(main).requireView()
        // For 1002 the progress bar is hidden and the purchase total and history are shown
        // instead.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.progress).visibility)
        assertEquals("12", detail.findViewById<TextView>(R.id.text_purchase_total).text.toString())
        // The third history line must end with the store and item-count text.
        assertTrue(detail.findViewById<TextView>(R.id.text_purchase_history3).text.endsWith(" 板橋店 3点"))
        detail.findViewById<View>(R.id.button_entry).performClick()
        // A border-count campaign with no coupon opens the lottery-complete dialog.
        dialog<CampaignEntryCompleteLotteryDialog>(main).dismiss()
        main.onBackPressed()
        // Reopened after going back, as with list2 in the first test.
        val list = openList(main)
        // 1004: unconditional, everyone wins a coupon
        entryButton(list, 1004).performClick()
        val prize = dialog<CampaignEntryPrizeDialog>(main)
        assertEquals("当選しました！", prize.requireView().findViewById<TextView>(R.id.text_title).text.toString())
        prize.dismiss()
        // 1005: unconditional lottery
        entryButton(list, 1005).performClick()
        val lottery = dialog<CampaignEntryPrizeLotteryDialog>(main)
        assertEquals("応募が完了しました", lottery.requireView().findViewById<TextView>(R.id.text_title).text.toString())
        // Coupons held for the seeded member in the server state after these entries.
        val coupons = JSONObject(StubServer.get("/_control/state")).getJSONObject("members").getJSONObject("1000200030004000").getJSONArray("coupons")
        // A coupon with spcoupon_id 9102 must be among them; optInt gives 0 for rows without that
        // key.
        assertTrue((0 until coupons.length()).any { coupons.getJSONObject(it).optInt("spcoupon_id") == 9102 })
    }

    /** New campaigns: never confirmed, or confirmed while closed and open now; the list confirms them all. */
    @Test
    fun newCampaignCountingAndConfirming() {
        freshApp()
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).confirmedCampaignDao()
        // ids 101-108 on the server; 101-106 open, 107 not achieved, 108 before its term
        offMain { listOf(ConfirmedCampaign(101, 1, 1), ConfirmedCampaign(102, 0, 0), ConfirmedCampaign(107, 0, 0), ConfirmedCampaign(108, 1, 1)).forEach(dao::insert) }
        val main = launchAsMember()
        val badge = main.findViewById<TextView>(R.id.badge_campaign)
        waitUntil("the campaign badge") { badge.visibility == View.VISIBLE }
        // The badge text is the count of new campaigns, here 5.
        assertEquals("5", badge.text.toString())

        main.findViewById<View>(R.id.button_navi_campaign).performClick()
        openList(main)
        // Opening the list confirms the campaigns, so the badge hides.
        waitUntil("the badge to clear") { badge.visibility == View.GONE }
        val confirmed = offMain { dao.loadAll() }
        // Sorted ids equal to 101..108 means one row per server campaign, with no id missing or
        // duplicated.
        assertEquals((101..108).toList(), confirmed.map { it.campaignId }.sorted())
        // Confirming keeps 107's entry state at 0.
        assertEquals(0, confirmed.first { it.campaignId == 107 }.entryState)
    }

    /**
     * Runs work on a new thread and joins it, so the caller gets the result back; the result must
     * not be null.
     */
    private fun <T> offMain(work: () -> T): T {
        var result: T? = null
        Thread { result = work() }.apply { start(); join() }
        return result!!
    }

    private fun current(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.layout_main_container)!!

    /**
     * Polls until the container holds a CampaignListFragment whose adapter has all 8 campaigns.
     */
    private fun openList(main: MainActivity): RecyclerView {
        waitUntil("the campaign list") {
            (current(main) as? CampaignListFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerview)?.adapter?.itemCount == 8
        }
        return current(main).requireView().findViewById(R.id.recyclerview)
    }

    /**
     * Finds the adapter position by id, scrolls there, then polls until the holder is bound, since
     * layout runs on later frames.
     */
    private fun rowView(list: RecyclerView, campaignId: Int): View {
        val adapter = list.adapter as CampaignListFragment.CampaignAdapter
        val position = adapter.campaigns.indexOfFirst { it.campaignId == campaignId }
        list.scrollToPosition(position)
        var row: View? = null
        waitUntil("row of $campaignId") { row = list.findViewHolderForAdapterPosition(position)?.itemView; row != null }
        return row!!
    }

    /**
     * The row is looked up on each call, so after a rebind the current button is read.
     */
    private fun entryButton(list: RecyclerView, campaignId: Int) = rowView(list, campaignId).findViewById<TextView>(R.id.button_entry)

    private fun serverCampaign(campaignId: Int): JSONObject {
        val rows = JSONObject(StubServer.get("/_control/state")).getJSONObject("members")
            .getJSONObject("1000200030004000").getJSONArray("campaigns")
        // first() throws if the member has no row for that campaign id.
        return (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.getInt("campaign_id") == campaignId }
    }
}
