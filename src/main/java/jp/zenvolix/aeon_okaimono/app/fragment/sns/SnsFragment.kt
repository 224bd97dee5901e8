/*
 * Shows one tab per SNS account found for the stored member's corporation, and each tab hosts an
 * SnsWebViewFragment of that type. On every resume, loadSnsUrls reads the member and the matching
 * SNS URL rows on the IO scope, in TYPES order. It then switches to the main thread to hand the
 * list to the pager adapter and, when a type was passed in the arguments, selects that tab. The
 * adapter's page count, titles and page fragments all follow the last list it was given.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.sns

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.braze.Braze
import com.google.android.material.tabs.TabLayout
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.SnsUrl
import jp.zenvolix.aeon_okaimono.util.BusHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SnsFragment : BaseFragment() {

    companion object {
        const val ARG_TYPE = "type"
        // Tab order: Instagram (3), Twitter (2), Facebook (1)
        val TYPES = listOf(SnsUrl.TYPE_INSTAGRAM, SnsUrl.TYPE_TWITTER, SnsUrl.TYPE_FACEBOOK)

        /**
         * The type is stored only when one is given; with no arguments, loadSnsUrls never changes
         * the selected tab.
         */
        fun newInstance(type: Int? = null): SnsFragment {
            val fragment = SnsFragment()
            if (type != null) {
                val args = Bundle()
                args.putInt(ARG_TYPE, type)
                fragment.arguments = args
            }
            return fragment
        }
    }

    private lateinit var viewPager: ViewPager
    private lateinit var adapter: SnsPagerAdapter

    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sns, container, false)
        viewPager = view.findViewById(R.id.viewpager)
        adapter = SnsPagerAdapter(requireContext(), childFragmentManager)
        viewPager.adapter = adapter
        view.findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(viewPager)
        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }
        Braze.getInstance(requireContext()).logCustomEvent("SNS画面遷移")
        return view
    }

    override fun onResume() {
        super.onResume()
        loadSnsUrls()
    }

    private fun loadSnsUrls() {
        scope.launch {
            val db = AppDatabase.getDatabase(requireContext())
            val memberDao = db.memberDao()
            val snsUrlDao = db.snsUrlDao()
            val snsUrls = mutableListOf<SnsUrl>()
            val member = memberDao.load()
            // No member or no corporation code leaves the list empty, so the pager shows no tabs.
            // A type with no row is skipped and later tabs move up: with only Instagram and
            // Facebook rows, Facebook is page 1.
            member?.corporationCode?.let { corporationCode ->
                TYPES.forEach { type ->
                    val snsUrl = snsUrlDao.loadByTypeAndCorporationCode(type, corporationCode)
                    if (snsUrl != null) {
                        snsUrls.add(snsUrl)
                    }
                }
            }
            withContext(Dispatchers.Main) {
                adapter.snsUrls = snsUrls
                arguments?.let { args ->
                    val position = adapter.snsUrlTypeToPagePosition(args.getInt(ARG_TYPE))
                    if (position != -1) {
                        viewPager.currentItem = position
                    }
                }
            }
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed, and
     * the other pages stop at started.
     */
    class SnsPagerAdapter(val context: Context, fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Assigning a new list calls notifyDataSetChanged so the pager reads getCount and the
         * titles again; loadSnsUrls assigns it on the main thread.
         */
        var snsUrls: List<SnsUrl> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Returns the index of the first entry with the given type, or -1 when none matches, which
         * the caller takes as no tab to select.
         */
        fun snsUrlTypeToPagePosition(type: Int): Int {
            snsUrls.forEachIndexed { index, snsUrl ->
                if (snsUrl.type == type) {
                    return index
                }
            }
            return -1
        }

        /**
         * Any type other than Instagram or Twitter opens the Facebook page.
         */
        override fun getItem(position: Int): Fragment {
            return when(snsUrls[position].type) {
                SnsUrl.TYPE_INSTAGRAM -> SnsWebViewFragment.newInstance(SnsUrl.TYPE_INSTAGRAM)
                SnsUrl.TYPE_TWITTER -> SnsWebViewFragment.newInstance(SnsUrl.TYPE_TWITTER)
                else -> SnsWebViewFragment.newInstance(SnsUrl.TYPE_FACEBOOK)
            }
        }

        override fun getCount(): Int {
            return snsUrls.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when(snsUrls[position].type) {
                SnsUrl.TYPE_INSTAGRAM -> context.getString(R.string.tab_sns_instagram)
                SnsUrl.TYPE_TWITTER -> context.getString(R.string.tab_sns_twitter)
                else -> context.getString(R.string.tab_sns_facebook)
            }
        }
    }
}
