/*
 * Shows one pandora-style stamp card: its images, rank label and next-rank hint, barcode, blinking
 * expiration date, stamp grid, history log, counts, rank-up panel and HTML info text. The stamp
 * comes in as a serialized argument, and onCreateView passes it with the inflated view to
 * updateStampView, which fills every widget. The rank-up button fetches the stamps again on an IO
 * coroutine, writes the matching stamp back into the arguments and redraws the same view on the
 * main thread, so updateStampView resets what an earlier draw added. blinkAnimator is shared by
 * updateStampView, onResume and onPause.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.stamp

import android.animation.Animator
import android.animation.AnimatorInflater
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import java.text.SimpleDateFormat
import java.util.Locale
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.RepeatAnimatorListener
import jp.zenvolix.aeon_okaimono.view.StampCardView
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StampDetailPandoraFragment : BaseFragment() {

    companion object {
        /**
         * Key for the stamp in the arguments; confirmPandoraRankUp overwrites the value under it
         * with a newer stamp.
         */
        const val ARG_STAMP = "stamp"

        /**
         * The stamp goes into the bundle with putSerializable, so it survives fragment recreation
         * and is read back by both onCreateView and confirmPandoraRankUp.
         */
        fun newInstance(stamp: StampStocksResult.Stamp): StampDetailPandoraFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_STAMP, stamp)
            val fragment = StampDetailPandoraFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null until a stamp with an expiration date is drawn, so onResume and onPause do
     * nothing for stamps without one.
     */
    private var blinkAnimator: Animator? = null
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_stamp_detail_pandora, container, false)

        // The fragment must be built through newInstance: without arguments requireArguments
        // throws, and the cast fails if the value is not a Stamp.
        val stamp = requireArguments().getSerializable(ARG_STAMP) as StampStocksResult.Stamp
        updateStampView(view, stamp)

        // Runs on every view creation and hands a new CustomListenerDisplayNow to the Braze in-app
        // message manager singleton.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())
        return view
    }

    /**
     * info is null when the stamp has no pandora data; the rank falls to the default label, and
     * the barcode, expiration, rank-up and next-rank parts are hidden.
     */
    internal fun updateStampView(view: View, stamp: StampStocksResult.Stamp) {
        val info = stamp.pandora
        // Set only by the four known rank cases below; the barcode is shown only when it is true.
        var available = false

        val imageStampMain = view.findViewById<ImageView>(R.id.image_stamp_main)
        Glide.with(imageStampMain)
                .load(stamp.frontImage)
                .override(Target.SIZE_ORIGINAL)
                .into(imageStampMain)

        val imageStampSub = view.findViewById<ImageView>(R.id.image_stamp_sub)
        if (!TextUtils.isEmpty(stamp.frontSubImage)) {
            imageStampSub.visibility = View.VISIBLE
            Glide.with(imageStampSub)
                    .load(stamp.frontSubImage)
                    .override(Target.SIZE_ORIGINAL)
                    .into(imageStampSub)
        }
        else {
            imageStampSub.visibility = View.GONE
        }

        view.findViewById<Button>(R.id.button_use_coupon).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(CouponFragment.newInstance()))
        }

        val imageBarcode = view.findViewById<ImageView>(R.id.image_stamp_barcode)
        // Default for a null or unknown rank; rank and rankUp then stay null, so the next-rank
        // line is hidden.
        var label: String? = getString(R.string.label_stamp_pandora_rank_start)
        var rankUp: String? = null
        var rank: String? = null
        val rankLevel = info?.rank
        // Each non-gold case names the rank above it and puts compNum with that name into the
        // hint. For example, RANK_SILVER gives the silver-with-discount label, sets rank to the
        // gold name and formats the next-rank text with compNum and gold. RANK_GOLD has no rank
        // above, so rankUp stays null.
        when (rankLevel) {
            StampStocksResult.StampPandora.RANK_START -> {
                label = getString(R.string.label_stamp_pandora_rank_start)
                rank = getString(R.string.label_stamp_pandora_rank_bronze)
                rankUp = getString(R.string.label_stamp_pandora_next_rank, stamp.compNum, rank)
                available = true
            }

            StampStocksResult.StampPandora.RANK_BRONZE -> {
                label = getString(R.string.label_stamp_pandora_rank_bronze_with_discount)
                rank = getString(R.string.label_stamp_pandora_rank_silver)
                rankUp = getString(R.string.label_stamp_pandora_next_rank, stamp.compNum, rank)
                available = true
            }

            StampStocksResult.StampPandora.RANK_SILVER -> {
                label = getString(R.string.label_stamp_pandora_rank_silver_with_discount)
                rank = getString(R.string.label_stamp_pandora_rank_gold)
                rankUp = getString(R.string.label_stamp_pandora_next_rank, stamp.compNum, rank)
                available = true
            }

            StampStocksResult.StampPandora.RANK_GOLD -> {
                label = getString(R.string.label_stamp_pandora_rank_gold_with_discount)
                available = true
            }
        }
        val textRank = view.findViewById<TextView>(R.id.text_rank)
        textRank.text = label

        val textNextRank = view.findViewById<TextView>(R.id.text_next_rank)
        if (rankUp != null) {
            textNextRank.text = rankUp
            textNextRank.visibility = View.VISIBLE
        }
        else {
            textNextRank.visibility = View.GONE
        }

        val barcodeUrl = info?.codeImage
        // Needs both a known rank and a code image URL. Unlike the stamp images, it loads at the
        // view's size, not SIZE_ORIGINAL.
        if (available && barcodeUrl != null) {
            imageBarcode.visibility = View.VISIBLE

            Glide.with(imageBarcode)
                    .load(barcodeUrl)
                    .into(imageBarcode)
        }
        else {
            imageBarcode.visibility = View.GONE
        }

        val layoutExpirationDate = view.findViewById<View>(R.id.layout_expiration_date)
        val textExpirationDate = view.findViewById<TextView>(R.id.text_expiration_date)
        if (info?.expirationDatetime != null) {
            layoutExpirationDate.visibility = View.VISIBLE
            val format = SimpleDateFormat(getString(R.string.format_date_2d), Locale.JAPAN)
            // Reads the same value that was checked just above, through stamp.pandora, not through
            // info.
            textExpirationDate.text = format.format(stamp.pandora!!.expirationDatetime)

            // The animator is only loaded here. onResume starts it and onPause cancels it, so it
            // blinks only while the fragment is in the foreground. A redraw while resumed stops
            // the earlier one and starts the new one at once.
            blinkAnimator?.cancel()
            blinkAnimator = AnimatorInflater.loadAnimator(requireContext(), R.animator.blink)
            blinkAnimator?.run {
                setTarget(layoutExpirationDate)
                addListener(RepeatAnimatorListener())
                if (isResumed) start()
            }
        }
        else {
            layoutExpirationDate.visibility = View.GONE
        }

        val stampCardView = view.findViewById<StampCardView>(R.id.stamp_card)
        // clearStamps comes after the total is set and before the add loop, so a redraw does not
        // pile new stamps on old ones.
        stampCardView.setTotalStamps(stamp.compNum)
        stampCardView.clearStamps()
        val dateFormat = SimpleDateFormat(getString(R.string.format_date_md), Locale.JAPAN)
        // Histories go to the card in reverse list order. A list [A, B, C] is added as C, B, A.
        for (history in stamp.histories.reversed()) {
            val date = dateFormat.format(history.processDate)
            stampCardView.addStamps(date, history.getStampNum)
        }

        val layoutHistory = view.findViewById<ViewGroup>(R.id.layout_stamp_history)
        // A redraw first drops the rows an earlier draw added; the heading (first child) stays.
        layoutHistory.removeViews(1, layoutHistory.childCount - 1)
        if (stamp.logDisps.isNotEmpty()) {
            val dateFormat2 = SimpleDateFormat(getString(R.string.format_date_2d), Locale.JAPAN)
            val inflater = LayoutInflater.from(requireContext())
            for (log in stamp.logDisps) {
                // Inflating with the parent gives the row its layout params; attachToRoot is false
                // because addView attaches it below.
                val textView = inflater.inflate(R.layout.listitem_stamp_log, layoutHistory, false) as TextView
                textView.text = getString(
                        R.string.format_stamp_log,
                        dateFormat2.format(log.processDate),
                        log.logText)
                layoutHistory.addView(textView)
            }
        }
        else {
            layoutHistory.visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.text_current_num).text = stamp.currentNum.toString()
        view.findViewById<TextView>(R.id.text_comp_num).text = stamp.compNum.toString()

        // info is a local val, so after this non-null comparison the compiler allows info.rank
        // below without a null check.
        if (info?.rankState == StampStocksResult.StampPandora.RANK_STATE_UP) {
            view.findViewById<View>(R.id.layout_rankup).visibility = View.VISIBLE

            view.findViewById<TextView>(R.id.text_rankup_achieved).text = getString(
                    R.string.label_stamp_pandora_n_stamps_achieved,
                    stamp.compNum)

            val buttonRankup = view.findViewById<Button>(R.id.button_rankup)
            if (info.rank != StampStocksResult.StampPandora.RANK_GOLD) {
                // rank holds the next rank's name from the when above, so the button names the
                // rank the user moves up to.
                buttonRankup.text = getString(R.string.button_stamp_pandora_rankup, rank)
            }
            else {
                buttonRankup.text = getString(R.string.button_stamp_pandora_rankkeep_gold)
            }
            // The button only starts the reload; the panel changes when the redraw runs with the
            // new stamp.
            buttonRankup.setOnClickListener { confirmPandoraRankUp() }
        }
        else {
            view.findViewById<View>(R.id.layout_rankup).visibility = View.GONE
        }

        val webView = view.findViewById<WebView>(R.id.webview)
        // Shows infoText as inline HTML with no base URL. The transparent background lets the
        // layout show through, and the default font size is fixed at 14.
        webView.loadDataWithBaseURL(null, stamp.infoText, "text/html", "utf-8", null)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.defaultFontSize = 14
    }

    /**
     * Adds nothing to the base class; all the view setup is done in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Starts the blink that updateStampView loaded while the fragment was not resumed.
        blinkAnimator?.start()
    }

    override fun onPause() {
        super.onPause()
        // Stops the blink when the fragment leaves the foreground; onResume starts it again.
        blinkAnimator?.cancel()
    }

    // Reloads the stamp from the server and redraws the view with it
    private fun confirmPandoraRankUp() {
        // The context is captured before the coroutine starts; if the fragment is detached,
        // nothing is fetched.
        val appContext = context ?: return
        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }

            val api = WebAPIClient.get(appContext)
            // The newsCheck call runs before the stamp list is fetched, and its result is not used
            // here.
            api.newsCheck("pandora")
            val result = api.stampStocks()

            // Matches by stampId against the stamp this fragment was opened with or last redrew,
            // and takes the first match.
            val targetStamp = requireArguments().getSerializable(ARG_STAMP) as StampStocksResult.Stamp
            var stamp: StampStocksResult.Stamp? = null
            for (item in result.stamps ?: emptyList()) {
                if (item.stampId == targetStamp.stampId) {
                    stamp = item
                    break
                }
            }
            // If no stamp matches, the arguments keep the old stamp and the view is not redrawn,
            // but the progress dialog is still dismissed.
            stamp?.let {
                // Storing the fresh stamp means a view recreated later through onCreateView shows
                // the new data.
                requireArguments().putSerializable(ARG_STAMP, it)
            }

            withContext(Dispatchers.Main) {
                dismissProgressDialog()

                val targetView = view
                // view is null once the fragment's view is destroyed, so a late reply is dropped.
                if (targetView == null || stamp == null) return@withContext

                // stamp is a var captured by the lambda, so the compiler cannot smart-cast it,
                // which is why the non-null assertion is needed after the check above.
                updateStampView(targetView, stamp!!)
            }
        }
    }
}
