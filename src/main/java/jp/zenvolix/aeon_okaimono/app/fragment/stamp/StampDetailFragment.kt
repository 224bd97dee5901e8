/*
 * Shows the details of one stamp, passed serialized in the arguments, in a pager with one or two
 * tabs: a stamp page and, when the stamp has a royalty, a privilege page. For Pandora stamps it
 * shows a brightness button and marks the screen as holding a barcode. While such a fragment is
 * resumed, screen brightness is raised and screenshots are blocked. Both are restored in onPause.
 * A back button pops the parent back stack, and a custom Braze in-app message listener is
 * registered each time the view is built.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.stamp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.google.android.material.tabs.TabLayout

import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult

class StampDetailFragment : BaseFragment() {

    /**
     * Set in onCreateView and read by onResume and onPause, which must agree so that brightness
     * and screenshot settings are always undone.
     */
    private var hasBarcode = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_stamp_detail,
            container,
            false
        )

        val arguments = requireArguments()
        // Arguments are expected from newInstance. Without a stamp under ARG_STAMP this cast
        // throws.
        val stamp = arguments.getSerializable(ARG_STAMP) as StampStocksResult.Stamp
        val showRoyal = arguments.getBoolean(ARG_SHOW_ROYAL)

        val viewPager = rootView.findViewById<ViewPager>(R.id.viewpager)
        val adapter = StampDetailPagerAdapter(requireContext(), childFragmentManager, stamp)
        viewPager.adapter = adapter
        val tabLayout = rootView.findViewById<TabLayout>(R.id.tablayout)
        // For example, a stamp with a royalty gives count 2, so tabs are shown and showRoyal opens
        // page 1. With count 1 the tabs are hidden and showRoyal is ignored.
        if (adapter.count > 1) {
            tabLayout.setupWithViewPager(viewPager)
            if (showRoyal) {
                viewPager.currentItem = StampDetailPagerAdapter.POSITION_ROYALTY
            }
        } else {
            tabLayout.visibility = View.GONE
        }

        val buttonBrightness: View = rootView.findViewById(R.id.button_brightness)
        // The same isPandora check makes the adapter show the Pandora variant on the stamp page.
        if (stamp.isPandora()) {
            buttonBrightness.visibility = View.VISIBLE
            buttonBrightness.setOnClickListener {
                toggleScreenBrightness()
            }
            hasBarcode = true
        } else {
            buttonBrightness.visibility = View.GONE
            hasBarcode = false
        }

        val buttonBack: View = rootView.findViewById(R.id.button_back)
        buttonBack.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Sets the listener on the shared BrazeInAppMessageManager instance, so it affects in-app
        // messages beyond this fragment.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(
            CustomListenerDisplayNow()
        )
        return rootView
    }

    override fun getTransitionStyle(): TransitionStyle {
        return TransitionStyle.SLIDE
    }

    override fun onResume() {
        super.onResume()

        if (hasBarcode) {
            setScreenBrightness(true)
            setScreenshotEnabled(false)
        }
    }

    override fun onPause() {
        super.onPause()

        if (hasBarcode) {
            setScreenBrightness(false)
            setScreenshotEnabled(true)
        }
    }

    companion object {

        const val ARG_STAMP = "stamp"
        const val ARG_SHOW_ROYAL = "showRoyal"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param stamp Parameter 1.
         * @param showRoyal open the royalty tab first
         * @return A new instance of fragment StampDetailFragment.
         */
        fun newInstance(stamp: StampStocksResult.Stamp, showRoyal: Boolean = false): StampDetailFragment {
            val fragment = StampDetailFragment()
            val args = Bundle()
            args.putSerializable(ARG_STAMP, stamp)
            args.putBoolean(ARG_SHOW_ROYAL, showRoyal)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Builds the pages for one stamp. Page 0 is the stamp page, and page 1 is the royalty page,
     * which exists only when the stamp has a royalty.
     */
    class StampDetailPagerAdapter(
        val context: Context,
        fm: FragmentManager,
        private val stamp: StampStocksResult.Stamp
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // Any position other than POSITION_STAMP yields the royalty page. getCount keeps
            // positions within 0..1.
            return if (position == POSITION_STAMP) {
                if (stamp.isPandora()) {
                    StampDetailPandoraFragment.newInstance(stamp)
                } else {
                    StampDetailStampFragment.newInstance(stamp)
                }
            } else {
                StampDetailRoyaltyFragment.newInstance(stamp)
            }
        }

        override fun getCount(): Int {
            // This count is also what StampDetailFragment checks to decide whether tabs appear.
            return if (stamp.hasRoyalty()) 2 else 1
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Titles follow the same two-way split as getItem.
            return if (position == POSITION_STAMP) {
                context.getString(R.string.tab_stamp)
            } else {
                context.getString(R.string.tab_privilege)
            }
        }

        companion object {
            /**
             * Page indices shared with StampDetailFragment, which jumps to POSITION_ROYALTY when
             * showRoyal is set.
             */
            const val POSITION_STAMP = 0
            const val POSITION_ROYALTY = 1
        }
    }
}
